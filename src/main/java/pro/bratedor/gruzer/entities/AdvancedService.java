package pro.bratedor.gruzer.entities;

import ru.ixtalia.tools.money.Money;

/**
 * Дополнительная услуга заказа
 */
public class AdvancedService {
    private int id;
    private String name;
    private Money cost;

    public AdvancedService(int id, String name, Money cost) {
        this.id = id;
        this.name = name;
        this.cost = cost;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Money getCost() {
        return cost;
    }
}
