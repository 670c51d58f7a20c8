// Stand-in for the platform's IConditionVariableAnalysis: turns a filter row into a script condition and a QFilter.
package kd.bos.entity.filter;

public interface IConditionVariableAnalysis {

	void getScriptFilter(ConditionVariableContext ctx);

	void getVariableFilter(ConditionVariableContext ctx);
}
