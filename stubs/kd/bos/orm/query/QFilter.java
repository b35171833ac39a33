// Stand-in for the platform's query filter: property, operator and value, joined with and/or, evaluated on rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+)\\s*(<=|>=|!=|<>|=|<|>)\\s*(\\S+)\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private String rightProperty;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** "a < b" compares two fields; "a = ?" takes the parameter; quoted or numeric right sides are literals. */
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        String right = matcher.group(3);
        if ("?".equals(right)) {
            return new QFilter(matcher.group(1), matcher.group(2), params[0]);
        }
        if (right.startsWith("'") || right.matches("-?\\d+(\\.\\d+)?")) {
            return new QFilter(matcher.group(1), matcher.group(2), right.replace("'", ""));
        }
        QFilter filter = new QFilter(matcher.group(1), matcher.group(2), null);
        filter.rightProperty = right;
        return filter;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.rightProperty = rightProperty;
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path this filter reads. */
    public void collectProperties(Collection<String> paths) {
        paths.add(property);
        if (rightProperty != null) {
            paths.add(rightProperty);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(paths);
        }
    }

    /** Evaluates the filter on one row, the resolver giving each property path's value. */
    public boolean evaluate(Function<String, Object> resolver) {
        boolean result = test(resolver.apply(property), rightProperty == null ? value : resolver.apply(rightProperty));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).evaluate(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(Object left, Object right) {
        switch (cp) {
            case "=":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case "in":
                return values(right).stream().anyMatch(v -> same(left, v));
            case "not in":
                return values(right).stream().noneMatch(v -> same(left, v));
            case "like":
                // The like pattern becomes a regular expression, % turning into .*, so "A%"
                // matches "ABC" but not "xABC".
                return left != null && String.valueOf(left).matches(String.valueOf(right).replace("%", ".*"));
            default:
                Integer order = compare(left, right);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    default:
                        throw new IllegalArgumentException("Unsupported operator " + cp);
                }
        }
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    /** Numbers compare as numbers ("123" equals 123L), "1"/"true" equal true, references by their id. */
    public static boolean same(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return DynamicObject.toBoolean(left) == DynamicObject.toBoolean(right);
        }
        Integer order = compare(left, right);
        return order != null ? order == 0 : String.valueOf(left).equals(String.valueOf(right));
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Numbers, dates or texts in order; null when the two cannot be ordered. */
    public static Integer compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return null;
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof String && right instanceof String) {
            // the platform stores blank text as one space, so "" and " " are the same text
            return ((String) left).isBlank() && ((String) right).isBlank() ? 0 : ((String) left).compareTo((String) right);
        }
        return null;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (rightProperty != null ? rightProperty : value) + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
