/*
 * Reads comments from a document whose root the constructor keeps. parseComments first builds an
 * author ID-to-name map from every AuthorList. It then walks every CommentList and resolves each
 * entry's AuthorID through that map, so authors must be gathered before comments. Each entry
 * becomes a VsdxComment carrying its page, shape, text and a date converted by parseDate.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.DateTime;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads visio/comments.xml: the authors and the comments on pages and shapes.
 */
public class VsdxCommentsParser {
    private final Element root;

    VsdxCommentsParser(Document document) {
        root = document.getDocumentElement();
    }

    public List<VsdxComment> parseComments() {
        // Authors with a duplicate ID keep the name read last.
        Map<String, String> authors = new HashMap<>();
        for (Element list : VsdxParser.getElementsByLocalName(root, "AuthorList")) {
            for (Element author : VsdxParser.getElementsByLocalName(list, "AuthorEntry")) {
                authors.put(author.getAttribute("ID"), author.getAttribute("Name"));
            }
        }
        List<VsdxComment> result = new ArrayList<>();
        for (Element list : VsdxParser.getElementsByLocalName(root, "CommentList")) {
            for (Element entry : VsdxParser.getElementsByLocalName(list, "CommentEntry")) {
                VsdxComment comment = new VsdxComment();
                comment.PageID = entry.getAttribute("PageID");
                comment.ShapeID = entry.getAttribute("ShapeID");
                // An AuthorID missing from the map leaves Author null.
                comment.Author = authors.get(entry.getAttribute("AuthorID"));
                // getTextContent joins the text of all descendants of the entry.
                comment.Text = entry.getTextContent();
                comment.EditDate = parseDate(entry.getAttribute("EditDate"));
                result.add(comment);
            }
        }
        return result;
    }

    /**
     * An ISO date and time (UTC, with or without the trailing Z) as a DateTime value; 0 if none.
     */
    private static double parseDate(String value) {
        try {
            // The trailing Z is cut because LocalDateTime.parse accepts no zone. Other offsets,
            // and an empty or absent attribute, fail to parse and give 0.
            String v = value.endsWith("Z") ? value.substring(0, value.length() - 1) : value;
            // The local time is read as UTC and its epoch milliseconds are handed to
            // DateTime.fromUnixTime.
            return DateTime.fromUnixTime(LocalDateTime.parse(v).toInstant(ZoneOffset.UTC).toEpochMilli());
        } catch (DateTimeParseException e) {
            return 0;
        }
    }
}
