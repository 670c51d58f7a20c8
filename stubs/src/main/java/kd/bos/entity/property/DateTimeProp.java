// Stand-in for the platform's DateTimeProp: a date-time field.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeProp extends FieldProp {

	public DateTimeProp(String name) {
		super(name, Date.class);
	}

	public SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
}
