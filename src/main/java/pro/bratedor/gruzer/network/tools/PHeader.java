/*
 * Immutable name and value pair for one request header; both fields are fixed by the constructor.
 */
package pro.bratedor.gruzer.network.tools;

public class PHeader {
    private String name;
    private String value;

    public PHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
