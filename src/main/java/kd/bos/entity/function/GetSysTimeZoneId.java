/*
 * Formula function that ignores its arguments and returns the ID of the system time zone from
 * InteTimeZone; the constructors and getInstance all build a stateless instance.
 */
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.service.InteTimeZone;

public class GetSysTimeZoneId implements BOSUDFunction {

	public GetSysTimeZoneId(){
		// do nothing
	}

	public GetSysTimeZoneId(ExpressionContext expContext){
		// do nothing
	}

	@Override
	public String getName() {
		return "GetSysTimeZoneId";
	}

	@Override
	public Object call(Object... params) {

		return InteTimeZone.getSysTimeZone().getTimeZone().getID();
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expContext) {
		return new GetSysTimeZoneId();
	}

}
