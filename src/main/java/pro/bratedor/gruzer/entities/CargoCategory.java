package pro.bratedor.gruzer.entities;

/**
 * Категория (или подкатегория) груза
 */
public class CargoCategory {
    private int id;
    private String name;

    public CargoCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
