// Stand-in for the platform's DataEntitySerializer: a data entity to JSON with its classes named, and back, through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntitySerializer {

	public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
		return JSON.toJSONString(dataEntity, SerializerFeature.WriteClassName);
	}

	/** The type is one that OrmUtils.getDataEntityType gave for a class: it bears the class's name. */
	public static Object deSerializerFromString(String json, IDataEntityType type) {
		try {
			return JSON.parseObject(json, Class.forName(type.getName()), Feature.SupportAutoType);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
