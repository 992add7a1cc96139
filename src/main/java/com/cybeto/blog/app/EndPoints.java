/*
 * Holds a single constant: the API base URL, which ends in a slash.
 */
package com.cybeto.blog.app;

public class EndPoints {
    // base url
    public static final String BASE_URL = "https://api.blogservice.example/v1/";
}
