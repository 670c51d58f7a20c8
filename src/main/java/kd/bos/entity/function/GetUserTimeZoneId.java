/*
 * Formula function that ignores its arguments and returns the time zone ID of the current
 * request's user, looked up through InteTimeZone; instances keep no state, so getInstance drops
 * the context.
 */
package kd.bos.entity.function;

import kd.bos.context.RequestContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.service.InteTimeZone;

public class GetUserTimeZoneId implements BOSUDFunction {

	public GetUserTimeZoneId(){
		// do nothing
	}

	public GetUserTimeZoneId(ExpressionContext expContext){
		// do nothing
	}

	@Override
	public String getName() {
		return "GetUserTimeZoneId";
	}

	@Override
	public Object call(Object... params) {
		return InteTimeZone.getUserTimeZone(RequestContext.get().getCurrUserId()).getTimeZone().getID();
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expContext) {
		return new GetUserTimeZoneId();
	}

}
