// Stand-in for the platform's QFilter: a condition on a property path, with AND and OR parts, matched for real on data entities.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter(String property, String cp, Object value, QFilterHint hint) {
		this(property, cp, value);
	}

	public static QFilter notExists(String path) {
		return new QFilter(path, "not exists", null);
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { "AND", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { "OR", filter });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Whether a data entity meets the condition, its parts taken from left to right. */
	public boolean match(DynamicObject dataEntity) {
		boolean matched = matchSelf(texts(valuesAt(dataEntity, property)));
		for (Object[] nest : nests) {
			boolean nested = ((QFilter) nest[1]).match(dataEntity);
			matched = "AND".equals(nest[0]) ? matched && nested : matched || nested;
		}
		return matched;
	}

	private boolean matchSelf(List<String> actual) {
		switch (cp) {
		case "not exists":
			return actual.isEmpty();
		case "=":
			return actual.contains(String.valueOf(value));
		case "!=":
		case "<>":
			return !actual.contains(String.valueOf(value));
		case "in":
			return actual.stream().anyMatch(texts(value)::contains);
		case "not in":
			return actual.stream().noneMatch(texts(value)::contains);
		// Only these compare operators are matched here; others, such as > or like, throw, though
		// the platform's QFilter supports them.
		default:
			throw new IllegalArgumentException("unsupported compare: " + cp);
		}
	}

	private static List<String> texts(Object values) {
		Collection<?> items = values instanceof Collection ? (Collection<?>) values
				: values instanceof Object[] ? Arrays.asList((Object[]) values) : Collections.singletonList(values);
		return items.stream().map(String::valueOf).collect(Collectors.toList());
	}

	/** The values at a dotted path: referenced records are followed (a record itself gives its key), entry rows each give theirs. */
	public static List<Object> valuesAt(Object value, String path) {
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().flatMap(item -> valuesAt(item, path).stream())
					.collect(Collectors.toList());
		}
		if (path.isEmpty() || !(value instanceof DynamicObject)) {
			return value == null ? Collections.emptyList() : Collections.singletonList(value);
		}
		int dot = path.indexOf('.');
		String head = dot < 0 ? path : path.substring(0, dot);
		DynamicObject dataEntity = (DynamicObject) value;
		Object next = dataEntity.containsProperty(head) ? dataEntity.get(head) : null;
		if (next instanceof DynamicObject && dot < 0) {
			next = ((DynamicObject) next).getPkValue();
		}
		return valuesAt(next, dot < 0 ? "" : path.substring(dot + 1));
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(
				"not exists".equals(cp) ? "NOT EXISTS " + property : property + " " + cp + " " + value);
		for (Object[] nest : nests) {
			text.insert(0, '(').append(") ").append(nest[0]).append(" (").append(nest[1]).append(')');
		}
		return text.toString();
	}
}
