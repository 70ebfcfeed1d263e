package pro.bratedor.gruzer.entities;

/**
 * Статусы заказа
 */
public class OrderStatus {
    /**
     * Новый заказ
     */
    public static final int NEW = 1;

    /**
     * Назначен экипаж
     */
    public static final int APPOINTED = 3;

    /**
     * Назначен экипаж
     */
    public static final int ASSIGNED = 2;

    /**
     * В работе
     */
    public static final int INPROGRESS = 4;

    /**
     * Ожидание
     */
    public static final int PENDING = 5;

    /**
     * Погрузка
     */
    public static final int LOADING = 6;

    /**
     * в пути
     */
    public static final int ONROUTE = 7;

    /**
     * Ожидание оплаты
     */
    public static final int TOPAY = 8;

    /**
     * Завершён
     */
    public static final int COMPLETED = 9;

    /**
     * Отменён
     */
    public static final int CANCELED = 10;

    /**
     * Отказ
     */
    public static final int REFUSED = 11;

    /**
     * приоритет
     */
    public static final int PRIORITY = 12;

    /**
     * превышен срок заказа
     */
    public static final int EXCEEDED = 13;

    /**
     * не оплачен
     */
    public static final int NOTPAYED = 14;

    /**
     * Аварийная отмена
     */
    public static final int EMERGENCY_CANCELED = 15;
}
