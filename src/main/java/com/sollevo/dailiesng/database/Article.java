package com.sollevo.dailiesng.database;

/**
 * One feed item, holding the values of a row in the feeds table. time is in milliseconds, paper is
 * the source as the caller gives it, and category joins the item's categories with "|".
 */
public class Article {

    public String link;
    public String title;
    public String description;
    public String content;
    public long time;
    public String author;
    public int paper;
    public String image;
    public String category;

    public Article(String link, String title, String description, String content, long time, String author, int paper, String image, String category) {
        this.link = link;
        this.title = title;
        this.description = description;
        this.content = content;
        this.time = time;
        this.author = author;
        this.paper = paper;
        this.image = image;
        this.category = category;
    }
}
