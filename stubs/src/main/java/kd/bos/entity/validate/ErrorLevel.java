// Stand-in for the platform's ErrorLevel: how grave an operation's message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Info, Warning, Error, FatalError
}
