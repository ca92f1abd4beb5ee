/*
 * Sends HTTP requests to one URL. Settings are collected on a request object, and then one of the
 * verb methods sends it and returns a ClientResponse. The setters change this resource and return
 * it so calls can be chained. path builds a separate child resource whose request starts from the
 * same config.
 */
package com.lanretro.idsc.rest.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import http.BankCache;

public class WebResource {

    /**
     * Every setter and verb method goes through this one object, so anyone sharing this resource
     * also shares its settings.
     */
    public BankCache request;

    public URL url;

    public WebResource(String url, ClientConfig config) {
        this.request = new BankCache(config);
        setUrl(url);
    }

    /**
     * A MalformedURLException is dropped and url keeps its previous value, which is null on a
     * freshly built resource.
     */
    public final void setUrl(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
        }
    }

    /**
     * The child gets its own request object, built from the parent's config.
     */
    public WebResource(WebResource parent, String path) {
        this.request = new BankCache(parent.request.getConfig());
        setUrl(path);
    }

    public WebResource accept(String acceptedResponseType) {
        this.request.setAccept(acceptedResponseType);
        return this;
    }

    public WebResource cookie(Cookie cookie) {
        this.request.addCookie(cookie);
        return this;
    }

    public ClientResponse delete() throws IOException {
        return this.request.delete(this.url);
    }

    public ClientResponse get() throws IOException {
        return this.request.get(this.url);
    }

    public ClientResponse head() throws IOException {
        return this.request.head(this.url);
    }

    public WebResource header(String key, String value) {
        this.request.addHeader(key, value);
        return this;
    }

    public WebResource path(String path) {
        return new WebResource(this, this.url.toExternalForm() + "/" + path);
    }

    public ClientResponse post(byte[] requestBody) throws IOException, SecurityException {
        return this.request.post(this.url, requestBody);
    }

    public WebResource type(String contentType) {
        this.request.setContentType(contentType);
        return this;
    }
}
