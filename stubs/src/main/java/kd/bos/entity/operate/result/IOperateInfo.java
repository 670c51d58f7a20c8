// Stand-in for the platform's IOperateInfo: one message of an operation about one data entity.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

	Object getPkValue();

	String getMessage();

	ErrorLevel getLevel();
}
