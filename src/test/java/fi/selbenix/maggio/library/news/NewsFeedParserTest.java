/*
 * Parses a one-article feed whose only photo has required_by_html set to JSON null, and checks
 * that the photo is read as required.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.selbenix.maggio.library.news.model.NewsPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedParserTest {
    @Test
    public void photoWithNullRequiredFlagParsesAsRequired() throws Exception {
        // The photos field is a list of galleries, each itself a list of photos, hence the nested
        // array here and the get(0).get(0) below.
        NewsFeed feed = NewsFeedParser.INSTANCE.parseNewsFeed("{\"title\": \"News\", \"articles\": [{"
                + "\"id\": \"5e0a1000-0000-4000-8000-000000000001\", \"title\": \"Harbour opens\", \"list_layout_style\": \"big\","
                + "\"photos\": [[{\"remote_url\": \"https://publisher.example/1.png\", \"local_name\": \"1.png\", \"required_by_html\": null}]]}]}");

        NewsPhoto photo = feed.getArticles()[0].photoGalleries.get(0).get(0);
        assertEquals("1.png", photo.getLocalName());
        // A null flag is read as true rather than false.
        assertTrue(photo.getRequiredByHtml());
    }
}
