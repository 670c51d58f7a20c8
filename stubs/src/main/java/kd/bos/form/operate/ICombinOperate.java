// Stand-in for the platform's ICombinOperate: marks an operation made of other operations.
package kd.bos.form.operate;

public interface ICombinOperate {
}
