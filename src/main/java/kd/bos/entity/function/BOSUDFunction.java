package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

/**
 * A user-defined formula function: the formula engine finds it by {@link #getName()},
 * makes an instance for the expression with {@link #getInstance(ExpressionContext)} and calls it.
 */
public interface BOSUDFunction {

	String getName();

	Object call(Object... params);

	BOSUDFunction getInstance(ExpressionContext expContext);
}
