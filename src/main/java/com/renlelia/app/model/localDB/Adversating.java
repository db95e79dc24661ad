package com.renlelia.app.model.localDB;

/**
 * An advertisement of a province, as the server lists it; shown among the warnings and never
 * stored. image_url is relative to R.string.url_uploads_pubs.
 */
public class Adversating {

    private String name;
    private String url;
    private String image_url;
    private boolean destacado;
    private String date;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public boolean isDestacado() {
        return destacado;
    }

    public void setDestacado(boolean destacado) {
        this.destacado = destacado;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
