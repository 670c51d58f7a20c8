package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.GetSysTimeZoneId;
import kd.bos.entity.function.GetUserTimeZoneId;
import kd.bos.entity.function.NumericalCapitalization;
import kd.bos.service.InteTimeZone;

/**
 * The start: does the platform's part for this module. It sets the host stand-in up, then reads one
 * command a line from standard input and prints what the module's classes answer.
 */
public class Main {

	/** The formula engine's registry of user-defined functions. */
	static final List<BOSUDFunction> FUNCTIONS = List.of(new NumericalCapitalization(), new GetSysTimeZoneId(),
			new GetUserTimeZoneId());

	public static void main(String[] args) throws Exception {
		setup();
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank()) {
				run(line.trim(), out);
			}
		}
	}

	/** Registers the demo data in the stand-in; tests call it too. */
	public static void setup() {
		RequestContext.get().setCurrUserId(1L);
	}

	public static void run(String line, PrintStream out) {
		String[] words = line.split("\\s+");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		try {
			switch (words[0]) {
			case "user":
				user(args);
				break;
			case "func":
				out.println(func(args));
				break;
			default:
				out.println("unknown command: " + words[0]);
			}
		} catch (RuntimeException e) {
			out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/** user ID [ZONE] */
	static void user(String[] args) {
		long userId = Long.parseLong(args[0]);
		RequestContext.get().setCurrUserId(userId);
		if (args.length > 1) {
			InteTimeZone.setUserTimeZone(userId, args[1]);
		}
	}

	/** func NAME [ARG...] */
	static Object func(String[] args) {
		BOSUDFunction function = FUNCTIONS.stream().filter(f -> f.getName().equals(args[0])).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no function " + args[0]));
		Object[] params = Arrays.stream(args, 1, args.length).map(Main::literal).toArray();
		try {
			return function.getInstance(new ExpressionContext()).call(params);
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	/** A formula literal: an Integer, a Double or a String as it reads. */
	static Object literal(String text) {
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException notInteger) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException notNumber) {
				return text;
			}
		}
	}
}
