/*
 * Moves articles between RSS feeds, the local FeedStore and the UI. The query methods each take a
 * cursor of row ids from FeedStore, load every row in full through getById and close the cursor,
 * so a null or empty cursor yields an empty list. parseFeed reads one feed stream with a DOM
 * parser and saves each channel's title and home link to Preferences first. It then turns each
 * item into an Article and writes the batch with insertAll, returning false when nothing was
 * stored or any Exception was thrown. The paper argument is a navigation id that selects
 * per-source cleanup rules.
 */
package com.sollevo.dailiesng.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollevo.dailiesng.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FeedLoader {
    /**
     * Each cursor row supplies only an _id; the full Article comes from a separate getById call
     * per row, so the list keeps the cursor's row order.
     */
    public static List<Article> getUnseenArticlesByCategories(Context context) {
        List<Article> articles = new ArrayList<>();

        Cursor unseenArticles = FeedStore.getInstance(context).queryUnseenByCategories();
        if (unseenArticles != null && unseenArticles.getCount() > 0) {
            while (unseenArticles.moveToNext()) {
                Article article = FeedStore.getInstance(context).getById(unseenArticles.getInt(unseenArticles.getColumnIndex("_id")));
                articles.add(article);
            }
        }
        // The cursor is closed only after every row has been resolved, since getColumnIndex and
        // getInt need it open; the returned Articles do not depend on it.
        if (unseenArticles != null) unseenArticles.close();

        return articles;
    }

    /**
     * Both the query text and the page number go to FeedStore.search unchanged; this method only
     * resolves the ids on that one page.
     */
    public static List<Article> getArticlesBySearch(String query, Context context, int page) {
        List<Article> articles = new ArrayList<>();

        Cursor searchResults = FeedStore.getInstance(context).search(query, page);
        if (searchResults != null && searchResults.getCount() > 0) {
            while (searchResults.moveToNext()) {
                Article article = FeedStore.getInstance(context).getById(searchResults.getInt(searchResults.getColumnIndex("_id")));
                articles.add(article);
            }
        }
        if (searchResults != null) searchResults.close();

        return articles;
    }

    /**
     * queryRecent decides what counts as today's articles and how a page is sized; ids are
     * resolved as in the other loaders.
     */
    public static List<Article> getTodayArticles(Context context, int page) {
        List<Article> articles = new ArrayList<>();

        Cursor filteredResults = FeedStore.getInstance(context).queryRecent(page);
        if (filteredResults != null && filteredResults.getCount() > 0) {
            while (filteredResults.moveToNext()) {
                Article article = FeedStore.getInstance(context).getById(filteredResults.getInt(filteredResults.getColumnIndex("_id")));
                articles.add(article);
            }
        }
        if (filteredResults != null) filteredResults.close();

        return articles;
    }

    /**
     * Returns true only when at least one Article was built and handed to insertAll; every failure
     * path ends in false.
     */
    public static boolean parseFeed(Context context, InputStream inputStream, int paper) {
        List<Article> articles = new ArrayList<>();
        Preferences prefs = new Preferences(context);

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // Never resolve external entities from the feed
            dBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    // Returning an empty source rather than null makes the parser read nothing for
                    // any DTD or external entity instead of opening its system id.
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = dBuilder.parse(inputStream);
            // Merges adjacent text nodes under the root so each element's text is read as one
            // value.
            doc.getDocumentElement().normalize();

            // Items are collected from the whole document, not per channel, so all items of a
            // multi-channel feed are stored under the same paper.
            NodeList items = doc.getElementsByTagName("item");
            NodeList channels = doc.getElementsByTagName("channel");

            // Every channel writes the same paper's title and link keys, so with several channels
            // the last one's values remain.
            for (int i = 0; i < channels.getLength(); i++) {
                Element channel = (Element) channels.item(i);

                // Guardian and Nation get fixed display titles instead of the title their feed
                // supplies.
                if (paper == R.id.nav_guardian || paper == R.id.nav_nation) {
                    if (paper == R.id.nav_guardian) {
                        prefs.savePaperTitle(R.id.nav_guardian, "The Guardian");
                    } else if (paper == R.id.nav_nation) {
                        prefs.savePaperTitle(R.id.nav_nation, "The Nation");
                    }
                } else {
                    // getElementsByTagName searches all descendants, so item(0) is the first title
                    // in document order under the channel, normally the channel's own title
                    // because it precedes the items.
                    NodeList titleNode = channel.getElementsByTagName("title");
                    if (titleNode != null) {
                        String paperTitle = titleNode.item(0).getTextContent();
                        if (paperTitle != null && !TextUtils.isEmpty(paperTitle))
                            prefs.savePaperTitle(paper, NewsUtils.capitalizeWords(paperTitle));
                    }
                }

                // The home link is taken the same way, as the first link element in document order
                // under the channel.
                NodeList linkNode = channel.getElementsByTagName("link");
                if (linkNode != null) {
                    String homeLink = linkNode.item(0).getTextContent();
                    if (homeLink != null && !TextUtils.isEmpty(homeLink))
                        prefs.savePaperLink(paper, homeLink);
                }
            }

            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);

                // img, author, content and categories start empty, so an item lacking those tags
                // still yields an Article with empty strings for them.
                String img = "";
                String link;
                String author = "";
                String published;
                String title;
                String content = "";
                String description;
                String categories = "";

                // An item without a title is skipped, not the whole feed.
                Element titleElement = (Element) item.getElementsByTagName("title").item(0);
                if (titleElement == null) continue;
                title = titleElement.getTextContent();

                // The default DocumentBuilderFactory is not namespace aware, so prefixed names
                // such as content:encoded, media:content and dc:creator are matched literally,
                // prefix included.
                NodeList contentNode = item.getElementsByTagName("content:encoded");
                if (contentNode.getLength() > 0) { // content
                    content = contentNode.item(0).getTextContent();
                }

                NodeList descriptionNode = item.getElementsByTagName("description");
                if (descriptionNode.getLength() > 0) {// description
                    Element descriptionElement = (Element) descriptionNode.item(0);
                    if (descriptionElement != null) {
                        String text = descriptionElement.getTextContent();
                        // content:encoded wins when present; otherwise the raw description text,
                        // tags included, becomes the content.
                        if (TextUtils.isEmpty(content))
                            content = text;
                        // Strips tags only; entities such as &amp; stay as they are.
                        description = text.replaceAll("<[^>]+>", "");
                        // Drops a leading LEADERSHIP label: "LEADERSHIP  Oil prices rise" becomes
                        // "Oil prices rise".
                        if (paper == R.id.nav_leadership) {
                            description = description.replaceAll("^LEADERSHIP\\s*", "");
                            description = description.trim();
                        } else if (paper == R.id.nav_information_ng) {
                            // Removes leading dots and spaces, then turns the feed's "appeared
                            // first on INFORMATION NIGERIA." trailer into a plain full stop.
                            description = description.replaceAll("^\\s*[.]+\\s*", "");
                            description = description.trim();
                            description = description.replace("appeared first on INFORMATION NIGERIA.", ".");
                            description = description.trim();
                        }
                    } else {
                        description = "";
                    }
                } else {
                    description = "";
                }

                // For Information NG the cleaned description above is replaced: the summary is
                // rebuilt from content with tags stripped and cut to 150 characters, so a
                // 400-character body keeps characters 0 to 149.
                if (paper == R.id.nav_information_ng) {
                    description = content.replaceAll("<[^>]+>", "");
                    if (description.length() > 150) {
                        description = description.substring(0, 150);
                    }
                }

                // Let's put down time
                Element timeElement = (Element) item.getElementsByTagName("pubDate").item(0);
                // A missing pubDate falls back to the moment of parsing, written in GMT string
                // form so the date parsing below can read it back.
                if (timeElement != null) { // time
                    published = timeElement.getTextContent();
                } else {
                    published = new Date().toGMTString();
                }

                // Image
                NodeList urlNode = item.getElementsByTagName("media:content");
                NodeList imgNode = item.getElementsByTagName("image");

                if (urlNode.getLength() > 0 && paper != R.id.nav_guardian) { // url
                    Element mediaContentElement = (Element) urlNode.item(0);
                    if (mediaContentElement != null) {
                        img = mediaContentElement.getAttribute("url");
                    } else {
                        img = "";
                    }
                } else if (imgNode.getLength() > 0) { // img
                    Element imageElement = (Element) imgNode.item(0);
                    if (imageElement != null) {
                        img = imageElement.getAttribute("url");
                    } else {
                        img = "";
                    }
                } else {
                    // Fall back to the first <img> found in the content
                    if (paper != R.id.nav_punch && paper != R.id.nav_reuters) {
                        String imgSrcRegex = "<img(.*?)src=(['\"])\\s*([^\"]+)\\2";
                        Pattern p = Pattern.compile(imgSrcRegex);
                        Matcher m = p.matcher(content);
                        if (m.find()) {
                            img = m.group(3);
                        } else {
                            img = "";
                        }
                    }
                }

                // Images hosted under feeds.feedburner.com are dropped, leaving the item without
                // an image.
                if (!TextUtils.isEmpty(img) && img.startsWith("http://feeds.feedburner.com/")) {
                    img = "";
                }



                // Author
                NodeList authorNode = item.getElementsByTagName("dc:creator");
                Element element;
                // Only the first dc:creator is kept; with none the author stays an empty string.
                if (authorNode.getLength() > 0 && (element = (Element) authorNode.item(0)) != null) {
                    author = element.getTextContent();
                }

                // Link
                // An item without a link is skipped below, as one with an empty link.
                Element linkElement = (Element) item.getElementsByTagName("link").item(0);
                link = linkElement != null ? linkElement.getTextContent() : "";

                // Categories
                NodeList categoriesNodeList = item.getElementsByTagName("category");
                // Names are joined behind a leading bar which is then cut off: Politics and Sport
                // give "|Politics|Sport", stored as "Politics|Sport".
                if (categoriesNodeList.getLength() > 0) { // category
                    for (int j = 0; j < categoriesNodeList.getLength(); j++) {
                        Element categoryElement = (Element) categoriesNodeList.item(j);
                        if (categoryElement != null) {
                            categories = categories.concat("|" + categoryElement.getTextContent());
                        }
                    }
                    if (!TextUtils.isEmpty(categories))
                        categories = categories.substring(1);
                }

                // Items with a missing or empty link are dropped here, after all their other
                // fields have been read.
                if (!TextUtils.isEmpty(link)) {
                    // Milliseconds since the epoch, the unit both Date.parse and
                    // DateTime.getMillis return.
                    long publishUNIX;
                    try {
                        // Date.parse handles RFC 822 style dates. Anything it rejects goes to DateTime.parse,
                        // and if that throws too, the parse time is used, as for a missing pubDate.
                        publishUNIX = Date.parse(published.trim());
                    } catch (Exception ignored) {
                        try {
                            // DateTime.parse reads ISO 8601 text.
                            publishUNIX = DateTime.parse(published.trim()).getMillis();
                        } catch (Exception unparseable) {
                            publishUNIX = new Date().getTime();
                        }
                    }

                    // CNN items are kept only with a non-blank description; other papers keep
                    // items even when the description is empty.
                    boolean shouldAdd = paper != R.id.nav_cnn || !TextUtils.isEmpty(description.trim());
                    if (shouldAdd) {
                        articles.add(
                                new Article(link, title, description, content, publishUNIX, author, paper, img, categories)
                        );
                    }
                }
            }

            // An empty batch returns false without touching the store, so false covers both a feed
            // with no usable items and a parse failure.
            if (articles.size() > 0) {
                FeedStore.getInstance(context).insertAll(articles);
            } else {
                return false;
            }

            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads queryUnseen without paging, so every unseen row is loaded at once.
     */
    public static List<Article> getRecentArticles(Context context) {
        List<Article> articles = new ArrayList<>();

        Cursor recentArticles = FeedStore.getInstance(context).queryUnseen();
        if (recentArticles != null && recentArticles.getCount() > 0) {
            while (recentArticles.moveToNext()) {
                articles.add(
                        FeedStore.getInstance(context)
                                .getById(
                                        recentArticles.getInt(
                                                recentArticles.getColumnIndex("_id")
                                        )
                                )
                );
            }
        }
        if (recentArticles != null) recentArticles.close();

        return articles;
    }

    /**
     * Archived rows come one page at a time from queryArchived.
     */
    public static List<Article> getArchivedArticles(Context context, int page) {
        List<Article> articles = new ArrayList<>();

        Cursor archivedArticles = FeedStore.getInstance(context).queryArchived(page);
        if (archivedArticles != null && archivedArticles.getCount() > 0) {
            while (archivedArticles.moveToNext()) {
                articles.add(
                        FeedStore.getInstance(context)
                                .getById(
                                        archivedArticles.getInt(
                                                archivedArticles.getColumnIndex("_id")
                                        )
                                )
                );
            }
        }
        if (archivedArticles != null) archivedArticles.close();

        return articles;
    }

    /**
     * Uses the half-hour variant of the unseen query; like getRecentArticles it loads every
     * matching row at once.
     */
    public static List<Article> getLatestUnseenArticles(Context context) {
        List<Article> articles = new ArrayList<>();

        Cursor recentArticles = FeedStore.getInstance(context).queryUnseenHalfHour();
        if (recentArticles != null && recentArticles.getCount() > 0) {
            while (recentArticles.moveToNext()) {
                articles.add(
                        FeedStore.getInstance(context)
                                .getById(
                                        recentArticles.getInt(
                                                recentArticles.getColumnIndex("_id")
                                        )
                                )
                );
            }
        }
        if (recentArticles != null) recentArticles.close();

        return articles;
    }

    /**
     * queryByCategories filters and pages the rows; ids are resolved as in the other loaders.
     */
    public static List<Article> getArticlesByCategories(Context context, int page) {
        List<Article> articles = new ArrayList<>();

        Cursor pickAllArticles = FeedStore.getInstance(context).queryByCategories(page);
        if (pickAllArticles != null && pickAllArticles.getCount() > 0) {
            while (pickAllArticles.moveToNext()) {
                Article article = FeedStore.getInstance(context).getById(pickAllArticles.getInt(pickAllArticles.getColumnIndex("_id")));
                articles.add(article);
            }
        }
        if (pickAllArticles != null) pickAllArticles.close();

        return articles;
    }

    /**
     * Not paged: every unseen article for the paper is loaded in one call.
     */
    public static List<Article> getUnseenArticlesByPaper(Context context, int paper) {
        List<Article> articles = new ArrayList<>();
        // The paper is passed as it is: queryUnseenByPaper maps it to its source code itself.
        Cursor filteredResults = FeedStore.getInstance(context).queryUnseenByPaper(paper);
        if (filteredResults != null && filteredResults.getCount() > 0) {
            while (filteredResults.moveToNext()) {
                Article article = FeedStore.getInstance(context).getById(filteredResults.getInt(filteredResults.getColumnIndex("_id")));
                articles.add(article);
            }
        }
        if (filteredResults != null) filteredResults.close();
        return articles;
    }

    /**
     * Rows come from queryRecentHalfHour for the given page, so the store decides the time window
     * behind this date view.
     */
    public static List<Article> getArticlesByDate(Context context, int page) {
        List<Article> articles = new ArrayList<>();

        Cursor filteredResults = FeedStore.getInstance(context).queryRecentHalfHour(page);
        if (filteredResults != null && filteredResults.getCount() > 0) {
            while (filteredResults.moveToNext()) {
                Article article = FeedStore.getInstance(context).getById(filteredResults.getInt(filteredResults.getColumnIndex("_id")));
                articles.add(article);
            }
        }
        if (filteredResults != null) filteredResults.close();

        return articles;
    }
}
