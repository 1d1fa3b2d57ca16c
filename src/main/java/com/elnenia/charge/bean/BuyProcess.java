/*
 * Carries five public String fields, course, times, descrip, tips and news, each with a plain
 * getter and setter and no validation.
 */
package com.elnenia.charge.bean;

public class BuyProcess {
    /**
     * Public, so direct writes bypass the setter with the same effect.
     */
    public String course;

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getDescrip() {
        return descrip;
    }

    public void setDescrip(String descrip) {
        this.descrip = descrip;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getNews() {
        return news;
    }

    public void setNews(String news) {
        this.news = news;
    }

    public String times;
    public String descrip;
    public String tips;
    public String news;
}
