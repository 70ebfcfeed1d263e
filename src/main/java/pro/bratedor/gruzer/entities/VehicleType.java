package pro.bratedor.gruzer.entities;

/**
 * Информация по машине
 */
public class VehicleType {
    /**
     * A type id and name sit under a parent type id and name, giving a two-level classification of
     * vehicles.
     */
    private int typeId;
    private String typeName;
    private int parentTypeId;
    private String parentTypeName;

    /**
     * Конструктор
     * @param typeId идентификатор вида машины
     * @param typeName наименование вида машины
     * @param parentTypeId идентификатор типа машины
     * @param parentTypeName наименование типа машины
     */
    public VehicleType(int typeId, String typeName, int parentTypeId, String parentTypeName) {
        this.typeId = typeId;
        this.typeName = typeName;
        this.parentTypeId = parentTypeId;
        this.parentTypeName = parentTypeName;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getParentTypeId() {
        return parentTypeId;
    }

    public String getParentTypeName() {
        return parentTypeName;
    }
}
