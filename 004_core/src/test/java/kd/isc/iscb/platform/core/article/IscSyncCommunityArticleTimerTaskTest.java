/*
 * Runs the community article sync against a test server answering with canned pages, pointing
 * isc.community.url at it for the run only. Afterwards it checks the saved articles and categories
 * and the job summaries. The cases are a first save followed by an in-place update, per-page
 * failure counting, an empty reply, and content that is not a list.
 */
package kd.isc.iscb.platform.core.article;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandInServer;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.util.except.IscBizException;

class IscSyncCommunityArticleTimerTaskTest {

    /**
     * Page numbers start at 1 with 50 items per page, filtered to classify 8018.
     */
    private static final String PAGE = "/knowledgeapi/knowledge/hot?page=%d&pageSize=50&classifyId=8018&classifyType=domain";

    private static Map<String, Object> answers(String page1, String page2) {
        Map<String, Object> answers = new HashMap<>();
        // Both pages claim three items in total; only page 2 is marked last.
        answers.put(String.format(PAGE, 1), JSON.parse("{\"last\":false,\"totalElements\":3,\"content\":" + page1 + "}"));
        answers.put(String.format(PAGE, 2), JSON.parse("{\"last\":true,\"totalElements\":3,\"content\":" + page2 + "}"));
        return answers;
    }

    private static String article(long id, String title, String leaf) {
        // Each article's classify chain runs 8018, then 9101, then a leaf 9102 whose name the
        // caller picks.
        return "{\"xId\":\"Article-a" + id + "\",\"id\":" + id + ",\"title\":\"" + title + "\",\"updatedAt\":\"2026-12-01 10:00:00\","
                + "\"classifies\":[{\"id\":8018,\"child\":{\"id\":9101,\"name\":\"数据集成\",\"child\":{\"id\":9102,\"name\":\"" + leaf + "\"}}}]}";
    }

    private static void sync(SyncCommunityArticleJob job, Map<String, Object> answers) throws Exception {
        StandInServer server = StandInServer.start(answers);
        System.setProperty("isc.community.url", server.getUrl());
        try {
            if (job == null) {
                new IscSyncCommunityArticleTimerTask().execute(RequestContext.get(), new HashMap<>());
            } else {
                job.run();
            }
        } finally {
            // Cleared and stopped in finally, so a failing sync leaves no property or server
            // behind for the next test.
            System.clearProperty("isc.community.url");
            server.stop();
        }
    }

    private static String counts() {
        return CoreTests.row("SELECT (SELECT COUNT(*) FROM t_isc_community_article) a, (SELECT COUNT(*) FROM t_isc_article_category) c").toString();
    }

    @Test
    void savesTwoPagesThenUpdatesThem() throws Exception {
        String answer = "[{\"xId\":\"Answer-q7\",\"id\":1102,\"question\":{\"title\":\"如何调试？\"},\"classifies\":[]}]";
        sync(null, answers("[" + article(1101, "入门", "数据复制") + "]", answer));
        DynamicObject first = BusinessDataServiceHelper.loadSingle(1101L, "isc_community_article");
        assertEquals("入门", first.getString("name"));
        // The group is the deepest classify in the chain, 9102, not 8018 or 9101.
        assertEquals(9102L, first.getDynamicObject("group").getPkValue());
        DynamicObject second = BusinessDataServiceHelper.loadSingle(1102L, "isc_community_article");
        // The answer's URL is built from the q7 part of its xId and its id 1102.
        assertEquals("https://community.example/questions/q7/answers/1102", second.getString("url"));
        // An item without classifies gets group_id 8018, the classifyId of the query.
        assertEquals(8018L, second.get("group_id"));

        String counts = counts();
        sync(null, answers("[" + article(1101, "入门（修订）", "数据比对") + "]", answer));
        assertEquals("入门（修订）", BusinessDataServiceHelper.loadSingle(1101L, "isc_community_article").getString("name"));
        assertEquals("数据比对", BusinessDataServiceHelper.loadSingle(9102L, "isc_article_category").getString("name"));
        // The second run renames article 1101 and category 9102 in place, so both table counts
        // stay the same.
        assertEquals(counts, counts());
    }

    @Test
    void badItemFailsItsPageAndBadContentStopsTheSync() throws Exception {
        SyncCommunityArticleJob job = new SyncCommunityArticleJob("同步集成云帖子", "sync_isc_article");
        sync(job, answers("[" + article(1103, "好帖", "数据复制") + ",{\"xId\":\"Video-v1\",\"id\":1104,\"classifies\":[]}]",
                "[" + article(1105, "另一帖", "数据复制") + "]"));
        // Page 1 holds 1103 and an untitled Video item, and page 2 holds 1105. The bad item fails
        // its whole page, so 2 of 3 fail and 1 succeeds.
        assertEquals("同步完成，总数：3；成功：1；失败：2", job.getJobSummary());

        SyncCommunityArticleJob empty = new SyncCommunityArticleJob("t", "p");
        // Only the bare path is answered, with an empty body. The test fails if the job does not
        // end within 20 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> sync(empty, Collections.singletonMap("/knowledgeapi/knowledge/hot", "")));
        assertEquals("同步完成，总数：0；成功：0", empty.getJobSummary());

        Map<String, Object> answers = answers("{\"x\":1}", "[]");
        IscBizException e = assertThrows(IscBizException.class, () -> sync(new SyncCommunityArticleJob("t", "p"), answers));
        // Content that is an object, not a list, makes the job throw out of run instead of being
        // counted as a failed page.
        assertTrue(e.getMessage().contains("content数据不是list结构"), e.getMessage());
    }
}
