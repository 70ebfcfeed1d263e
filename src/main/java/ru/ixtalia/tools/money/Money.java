/*
 * Holds a money amount as a BigDecimal that is either a whole number or has exactly two decimals.
 * It exposes the amount as whole units or cents, and add, subtract and multiply each return a new
 * Money.
 */
package ru.ixtalia.tools.money;

import java.math.BigDecimal;

public class Money {
    private BigDecimal value;

    public Money(BigDecimal value) {
        this.value = value;
        roundOnInit();
    }

    public Money(String value) {
        this.value = new BigDecimal(value);
        roundOnInit();
    }

    public Money(long totalCents) {
        this.value = BigDecimal.valueOf(totalCents, 2);
        roundOnInit();
    }

    /**
     * setScale(0) throws when a nonzero fraction would be lost, so whole amounts drop to scale 0
     * ("12.00" becomes 12) and other amounts round away from zero to cents ("1.231" becomes 1.24,
     * "-1.231" becomes -1.24).
     */
    private void roundOnInit() {
        try {
            value = value.setScale(0);
        } catch (ArithmeticException e) {
            value = value.setScale(2, BigDecimal.ROUND_UP);
        }
    }

    public BigDecimal getValue() {
        return value;
    }

    public long getDollars() {
        return value.longValue();
    }

    /**
     * Scale is 0 or 2 after rounding, so this yields 0 for whole amounts and signed cents
     * otherwise: 12.50 gives 50 and -12.50 gives -50, so getTotalCents returns 1250 and -1250.
     */
    public long getFractionCents() {
        return value.remainder(BigDecimal.ONE).movePointRight(value.scale()).longValueExact();
    }

    public long getTotalCents() {
        return getDollars() * 100 + getFractionCents();
    }

    public Money add(Money other) {
        return new Money(value.add(other.value));
    }

    public Money subtract(Money other) {
        return new Money(value.subtract(other.value));
    }

    public Money multiply(int amount) {
        return new Money(value.multiply(new BigDecimal(amount)));
    }
}
