/*
 * Immutable named request parameter whose value type the caller chooses through TValue; both
 * fields are fixed at construction.
 */
package pro.bratedor.gruzer.network.tools;

public class PParam<TValue> {
    private String name;
    private TValue value;

    public PParam(String name, TValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public TValue getValue() {
        return value;
    }
}
