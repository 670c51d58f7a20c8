// Stand-in for the platform's formula ExpressionContext: the functions only pass it on.
package kd.bos.entity.formula;

public class ExpressionContext {
}
