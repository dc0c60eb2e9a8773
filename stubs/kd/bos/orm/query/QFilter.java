// Stand-in for the host platform: a query condition tested on the records in memory.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Only the operators =, in and is not null are handled in this stub, and any other throws, while
 * the platform's QFilter also takes comparisons such as > and like.
 */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		ands.add(new QFilter(property, cp, value));
		return this;
	}

	/** 带点的属性（如 user.id）沿引用取值，引用按其 id 比较 */
	public boolean test(DynamicObject obj) {
		Object current = obj;
		for (String name : property.split("\\.")) {
			current = current == null ? null : ((DynamicObject) current).get(name);
		}
		Object actual = current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
		boolean matched;
		switch (cp) {
			case "=":
				matched = same(actual, value);
				break;
			case "in":
				matched = ((Collection<?>) value).stream().anyMatch(v -> same(actual, v));
				break;
			case "is not null":
				matched = actual != null;
				break;
			default:
				throw new IllegalArgumentException("unsupported operator " + cp);
		}
		return matched && ands.stream().allMatch(f -> f.test(obj));
	}

	private static boolean same(Object actual, Object expected) {
		return actual != null && expected != null && actual.toString().equals(expected.toString());
	}
}
