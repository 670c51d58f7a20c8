/*
 * Formula function NUMBERSTRING that turns a number into Chinese numeral text through hutool's
 * NumberChineseFormatter. It checks the arguments in order and throws a localized
 * IllegalArgumentException at the first bad one. getInstance keeps the expression context per
 * instance, but call never reads it.
 */
package kd.bos.entity.function;

import cn.hutool.core.convert.NumberChineseFormatter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;

public class NumericalCapitalization implements BOSUDFunction {

    ExpressionContext context;

    public NumericalCapitalization(){
    }

    public NumericalCapitalization(ExpressionContext expContext){
        this.context = expContext;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new NumericalCapitalization(expContext);
    }

    @Override
    public String getName() {
        return "NUMBERSTRING";
    }

    @Override
    public Object call(Object... objects) {
        if(objects.length != 2){
            throw new IllegalArgumentException(ResManager.loadKDString("NUMBERSTRING 函数个数有误，请重新配置。", "NumericalCapitalization_0", "bos-entity-business", new Object[0]));
        }
        if(!(objects[0] instanceof java.lang.Number)){
            throw new IllegalArgumentException(ResManager.loadKDString("NUMBERSTRING 函数第一个参数的值需为数值类型。", "NumericalCapitalization_1", "bos-entity-business", new Object[0]));
        }
        if(!(objects[1] instanceof java.lang.Integer)){
            throw new IllegalArgumentException(ResManager.loadKDString("NUMBERSTRING 函数第二个参数的值需为整数类型。", "NumericalCapitalization_2", "bos-entity-business", new Object[0]));
        }
        // The second argument selects the style, and only 1 or 2 passes; any other integer, such
        // as 3, is rejected below.
        int type = (int)objects[1];
        if(type != 1 && type != 2){
            throw new IllegalArgumentException(ResManager.loadKDString("NUMBERSTRING 函数第二个参数的值需为1或者2。", "NumericalCapitalization_3", "bos-entity-business", new Object[0]));
        }
        // Any Number subtype is accepted and widened to double before formatting.
        double num = ((Number)objects[0]).doubleValue();
        // Type 2 turns on the formatter's traditional-character flag, and money mode is always on,
        // so types 1 and 2 differ only in the characters used.
        return NumberChineseFormatter.format(num, type == 2, true);

    }
}
