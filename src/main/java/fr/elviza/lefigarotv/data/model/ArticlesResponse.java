package fr.elviza.lefigarotv.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target of the flashes call: the JSON "articles" array, read as Article objects.
 */
public class ArticlesResponse {

    @SerializedName("articles")
    private List<Article> mArticles;

    public List<Article> getArticles() {
        return mArticles;
    }
}
