/*
 * Holds the totals of an order as a mutable value object: sums with and without discount, position
 * and product counts, total weight and price discount. Every setter returns this, so calls can be
 * chained.
 */
package com.obnoria.erp.configuration.preselling.data;

public class OrderSum {

    protected double sum;
    protected double sumNoDiscount;
    protected int positionCount;
    protected double productsCount;
    /**
     * Boxed, so total weight stays null until it is set, while the other totals start at zero.
     */
    protected Double totalWeight;
    protected double priceDiscount;

    public double getProductsCount() {
        return productsCount;
    }

    public OrderSum setProductsCount(double productsCount) {
        this.productsCount = productsCount;
        return this;
    }

    public int getPositionCount() {
        return positionCount;
    }

    public OrderSum setPositionCount(int positionCount) {
        this.positionCount = positionCount;
        return this;
    }

    public double getPriceDiscount() {
        return priceDiscount;
    }

    public OrderSum setPriceDiscount(double priceDiscount) {
        this.priceDiscount = priceDiscount;
        return this;
    }

    public OrderSum() {
        positionCount = 0;
        productsCount = 0;
    }

    public OrderSum(double sum, double sumNoDiscount) {
        setSum(sum);
        setSumNoDiscount(sumNoDiscount);
        positionCount = 0;
        productsCount = 0;
    }
    public double getSum() {
        return sum;
    }

    public OrderSum setSum(double sum) {
        this.sum = sum;
        return this;
    }

    public double getSumNoDiscount() {
        return sumNoDiscount;
    }

    public OrderSum setSumNoDiscount(double sumNoDiscount) {
        this.sumNoDiscount = sumNoDiscount;
        return this;
    }

    /**
     * Computed on each call rather than stored. For example, with sumNoDiscount 120 and sum 100 it
     * returns 20. priceDiscount plays no part in this result.
     */
    public double getDiscount() {
        return sumNoDiscount - sum;
    }

    public Double getTotalWeight() {
        return totalWeight;
    }

    public OrderSum setTotalWeight(Double totalWeight) {
        this.totalWeight = totalWeight;
        return this;
    }
}
