/*
 * Holds six private String values for a discount entry, all set at once by the only constructor
 * and read or replaced one at a time through getters and setters. Because that constructor takes
 * arguments, the class has no no-argument constructor.
 */
package com.elnenia.charge.bean;

public class DiscountsItemBean {
    private String discountscard_type;

    public String getDiscountscard_type() {
        return discountscard_type;
    }

    public void setDiscountscard_type(String discountscard_type) {
        this.discountscard_type = discountscard_type;
    }

    public String getResidue_degree() {
        return residue_degree;
    }

    public void setResidue_degree(String residue_degree) {
        this.residue_degree = residue_degree;
    }

    private String residue_degree;
    private String valid_time;
    private String name;
    private String times;
    private String money;

    /**
     * Parameters run type, money, times, name, valid_time, residue_degree, which differs from the
     * order the fields are declared in, so callers must follow this order; for example new
     * DiscountsItemBean("A", "10", "3", "B", "C", "D") sets money to "10" and times to "3".
     */
    public  DiscountsItemBean(String discountscard_type,String  money , String times, String name, String valid_time,String residue_degree) {
        this.discountscard_type = discountscard_type;
        this.money = money;
        this.times = times;
        this.name = name;
        this.valid_time = valid_time;
        this.residue_degree = residue_degree;
    }

    public String getValid_time() {
        return valid_time;
    }

    public void setValid_time(String valid_time) {
        this.valid_time = valid_time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }


}
