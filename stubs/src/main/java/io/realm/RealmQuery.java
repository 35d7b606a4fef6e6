// Stand-in for Realm Java's io.realm.RealmQuery: field conditions joined by AND (binding tighter) and OR.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class RealmQuery<E extends RealmModel> {
    private final RealmStore store;
    private final Class<E> clazz;
    /** OR of groups, each an AND of conditions. */
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    /**
     * The field's value is tested as read, with no check that its type suits the condition, so a
     * mismatch simply fails to match where Realm throws.
     */
    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field f = RealmStore.field(clazz, fieldName);
        groups.get(groups.size() - 1).add(o -> test.test(RealmStore.read(f, o)));
        return this;
    }

    /** -1, 0, 1, or 2 when unordered (NaN); integers compare exactly. */
    private static int compare(Number a, Number b) {
        if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer))
            return Long.compare(a.longValue(), b.longValue());
        double x = a.doubleValue(), y = b.doubleValue();
        return x < y ? -1 : x > y ? 1 : x == y ? 0 : 2;
    }

    private RealmQuery<E> eq(String fieldName, Object v) {
        return add(fieldName, x -> x == null || v == null ? x == v
                : x instanceof Number && v instanceof Number ? compare((Number) x, (Number) v) == 0 : x.equals(v));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return eq(fieldName, value); }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return add(fieldName, x -> x instanceof Number && compare((Number) x, value) == 1);
    }

    /** Case-sensitive whole-string match; '?' is any one character, '*' any run of characters. */
    public RealmQuery<E> like(String fieldName, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote("" + c));
        Pattern p = Pattern.compile(re.toString(), Pattern.DOTALL);
        return add(fieldName, x -> x instanceof String && p.matcher((String) x).matches());
    }

    public RealmQuery<E> and() { return this; }

    public RealmQuery<E> or() { groups.add(new ArrayList<>()); return this; }

    private boolean matches(E o) {
        return groups.stream().anyMatch(g -> g.stream().allMatch(p -> p.test(o)));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store.all(clazz).filter(this::matches).collect(Collectors.toList()));
    }

    public E findFirst() {
        return store.all(clazz).filter(this::matches).findFirst().orElse(null);
    }
}
