/*
 * Runs the NUMBERSTRING capitalization function and the system and user time-zone functions, and
 * checks their results and argument errors. Most calls go through call(), which runs Main.setup()
 * and then calls the function's instance for a fresh ExpressionContext.
 */
package kd.bos.entity.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.service.InteTimeZone;

class FunctionsTest {

	private static Object call(BOSUDFunction function, Object... params) {
		// Setup runs on every call, so each function call starts from the example's initial state.
		Main.setup();
		return function.getInstance(new ExpressionContext()).call(params);
	}

	@Test
	void numberStringWritesMoneyInCapitalsOrPlainNumerals() {
		// A second argument of 2 gives the money form in capitals, while 1 gives the other form
		// seen in the next line.
		assertEquals("壹仟贰佰叁拾肆元伍角陆分", call(new NumericalCapitalization(), 1234.56, 2));
		assertEquals("一十二元整", call(new NumericalCapitalization(), 12, 1));
	}

	@Test
	void numberStringChecksItsArguments() {
		// The four bad calls are: no second argument, a string as the first argument, a Long as
		// the second (refused for its type even though its value is 1), and the out-of-range value
		// 3.
		String[] messages = {
				assertThrows(IllegalArgumentException.class, () -> call(new NumericalCapitalization(), 12)).getMessage(),
				assertThrows(IllegalArgumentException.class, () -> call(new NumericalCapitalization(), "12", 1)).getMessage(),
				assertThrows(IllegalArgumentException.class, () -> call(new NumericalCapitalization(), 12, 1L)).getMessage(),
				assertThrows(IllegalArgumentException.class, () -> call(new NumericalCapitalization(), 12, 3)).getMessage() };
		assertEquals("NUMBERSTRING 函数个数有误，请重新配置。", messages[0]);
		assertEquals("NUMBERSTRING 函数第一个参数的值需为数值类型。", messages[1]);
		assertEquals("NUMBERSTRING 函数第二个参数的值需为整数类型。", messages[2]);
		assertEquals("NUMBERSTRING 函数第二个参数的值需为1或者2。", messages[3]);
	}

	@Test
	void sysTimeZoneIsTheSystemZone() {
		assertEquals(TimeZone.getDefault().getID(), call(new GetSysTimeZoneId()));
	}

	@Test
	void userTimeZoneIsTheCurrentUsersZone() {
		Main.setup();
		// The function is called directly rather than through call(), so Main.setup() does not run
		// again after user 7's zone is set and made current.
		InteTimeZone.setUserTimeZone(7L, "Asia/Tokyo");
		RequestContext.get().setCurrUserId(7L);
		assertEquals("Asia/Tokyo", new GetUserTimeZoneId().getInstance(new ExpressionContext()).call());
	}
}
