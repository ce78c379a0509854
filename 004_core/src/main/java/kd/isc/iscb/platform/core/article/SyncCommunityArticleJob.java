/*
 * Pulls posts page by page from a community HTTP API, turns them into category and article
 * records, and saves them, counting successes and failures for progress and summary reporting. run
 * calls syncData, which requests pages from 1 until a page reports last or the response is null.
 * Each page goes to parseContent: the classifies trees of each item are walked by handleCategory
 * and parseChild to build categories, and each item becomes an article through handleArticle and
 * createArticle. The list of category ids already handled is shared across all pages of one run,
 * so each category is built at most once per run.
 */
package kd.isc.iscb.platform.core.article;

import com.alibaba.fastjson.JSON;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * @Description 同步社区集成云帖子Job
 */
public class SyncCommunityArticleJob implements Job {
    private static final Log LOGGER = LogFactory.getLog(SyncCommunityArticleJob.class);
    public static final SyncCommunityArticleJobFactory SYNC_FACTORY = new SyncCommunityArticleJobFactory();

    private String title;
    private String param;

    private static final String ISC_ARTICLE_CATEGORY = "isc_article_category";
    private static final String ISC_COMMUNITY_ARTICLE = "isc_community_article";

    public SyncCommunityArticleJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    /**
     * total is overwritten from each page's totalElements. success and failed accumulate across
     * all pages of the run.
     */
    private volatile int total = 0;
    private final AtomicInteger success = new AtomicInteger(0);
    private final AtomicInteger failed = new AtomicInteger(0);

    @Override
    public String getParam() {
        return this.param;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public JobFactory getFactory() {
        return SYNC_FACTORY;
    }

    @Override
    public long getOwnerId() {
        // The hash input is a fixed string, so every instance reports the same owner id.
        return Math.abs(Hash.mur64("SyncCommunityArticleJob".getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public synchronized Progress getRealtimeProgress() {
        String s = "同步中，总计：" + total + "，成功：" + success.get() + "， 失败：" + failed.get();
        // Progress done is success plus failed out of total; e.g. total 120 after two fully saved
        // pages of 50 gives 100 of 120.
        return new Progress(total, success.get() + failed.get(), s);
    }

    @Override
    public String getJobSummary() {
        StringBuilder builder = new StringBuilder();
        // The summary total is the count of processed items, not the API's totalElements.
        builder.append("同步完成，总数：").append(success.get() + failed.get());
        builder.append("；成功：").append(success);
        if (failed.get() > 0) {
            builder.append("；失败：").append(failed);
        }
        return builder.toString();

    }

    @Override
    public void run() {
        try {
            // parseContent catches its own errors, so what reaches this catch comes from fetching
            // or reading a page, such as a non-list content.
            syncData();
        } catch (Exception e) {
            throw new IscBizException("同步社区集成云帖子失败，原因：" + StringUtil.getCascadeMessage(e), e);
        }
    }

    private void syncData() {
        List<Long> categoryIds = new ArrayList<>();
        // page is incremented before each request, so the first page requested is 1.
        int page = 0;
        boolean last = false;
        while (!last) {
            page++;
            Map<String, Object> result = queryArticlesFromCommunity(page);
            // A null page result, such as an empty body, carries no last flag, so it ends the sync.
            if (result == null) {
                break;
            }
            last = D.x(result.get("last"));
            total = D.i(result.get("totalElements"));

            Object content = result.get("content");
            // A page whose content is not a list stops the whole sync, though pages already
            // handled stay saved.
            if (content instanceof List) {
                parseContent(categoryIds, (List<Map<String, Object>>) content);
            } else {
                throw new IscBizException("调用社区接口查询的content数据不是list结构：" + content);
            }
        }

    }

    private void parseContent(List<Long> categoryIds, List<Map<String, Object>> contents) {
        int size = contents.size();
        List<DynamicObject> articles = new ArrayList<>(size);
        List<DynamicObject> categories = new ArrayList<>();

        // Any exception while building or saving one item marks every item of the page as failed.
        // Categories are saved before articles, so a failure while saving articles leaves that
        // page's categories saved.
        try {
            for (Map<String, Object> content : contents) {
                handleCategory(content, categories, categoryIds);
                handleArticle(content, articles);
            }
            SaveServiceHelper.save(categories.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(articles.toArray(new DynamicObject[0]));
            success.addAndGet(articles.size());
        } catch (Exception e) {
            failed.addAndGet(size);
            LOGGER.error("同步社区集成云帖子失败，原因", e);
        }
    }

    private void handleCategory(Map<String, Object> content, List<DynamicObject> categories, List<Long> categoryIds) {
        // An item without "classifies" has no category; getGroupId gives it the root group.
        List<Map<String, Object>> classInfo = (List<Map<String, Object>>) content.get("classifies");
        if (classInfo == null) {
            return;
        }
        for (Map<String, Object> info : classInfo) {
            parseChild(info, categories, categoryIds, 0L);
        }
    }

    /**
     * Only the node under "child" becomes a category, never info itself. For classifies [{id:5,
     * child:{id:10, child:{id:20}}}], categories 10 (parent 0) and 20 (parent 10) are built. An id
     * already seen skips creation but its children are still visited.
     */
    private void parseChild(Map<String, Object> info, List<DynamicObject> categories, List<Long> categoryIds, long parentId) {
        Object child = info.get("child");
        if (!(child instanceof Map)) {
            return;
        }
        Map<String, Object> childMap = (Map<String, Object>) child;
        long id = D.l(childMap.get("id"));
        if (categoryIds.contains(id)) {
            parseChild(childMap, categories, categoryIds, id);
        } else {
            categoryIds.add(id);
            createCategory(categories, parentId, childMap, id);
            parseChild(childMap, categories, categoryIds, id);
        }
    }

    /**
     * An existing record is reloaded so the save updates it; otherwise a new one gets the remote
     * id. The number is the id as text, and createtime is reset on every sync.
     */
    private void createCategory(List<DynamicObject> categories, long parentId, Map<String, Object> childMap, long id) {
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        DynamicObject category;
        if (QueryServiceHelper.exists(ISC_ARTICLE_CATEGORY, qFilter)) {
            category = BusinessDataServiceHelper.loadSingle(id, ISC_ARTICLE_CATEGORY);
        } else {
            category = BusinessDataServiceHelper.newDynamicObject(ISC_ARTICLE_CATEGORY);
            category.set("id", id);
        }
        category.set("number", D.s(id));
        category.set("name", D.s(childMap.get("name")));
        category.set("parent", parentId);
        category.set("enable", 1);
        category.set("status", "C");
        category.set("createtime", D.t(System.currentTimeMillis()));
        categories.add(category);
    }

    private void handleArticle(Map<String, Object> content, List<DynamicObject> articles) {
        String xId = D.s(content.get("xId"));
        // A missing xId throws, which fails the whole page in parseContent.
        if (xId == null) {
            throw new IscBizException("xId元素为空，对应Map数据是：" + content);
        }
        String[] xIdParts = xId.split("-");
        // xId must split into exactly two parts, e.g. "Article-abc" gives type Article and key
        // abc; "Article" or "A-b-c" throws.
        if (xIdParts.length == 2) {
            long id = D.l(content.get("id"));
            String articleType = xIdParts[0];
            String articleTitle = getArticleTitle(content, articleType);
            String url = getUrl(articleType, xIdParts[1], id);
            createArticle(content, articles, id, articleType, articleTitle, url);
        } else {
            throw new IscBizException("解析xId元素数据结构异常，数据是：" + xId);
        }

    }

    private String getArticleTitle(Map<String, Object> content, String articleType) {
        String articleTitle;
        // For answers the title comes from the nested question map, so an answer item without
        // "question" fails with an exception.
        if ("Answer".equals(articleType)) {
            articleTitle = D.s(((Map<String, Object>) content.get("question")).get("title"));
        } else {
            articleTitle = D.s(content.get("title"));
        }
        return articleTitle;
    }

    private String getUrl(String articleType, String pathKey, long id) {
        String url = "https://community.example/";
        if ("Article".equals(articleType)) {
            url += ("article/" + pathKey);
        } else if ("LearningCourse".equals(articleType)) {
            url += ("school/" + pathKey);
        } else if ("Answer".equals(articleType)) {
            // Answers also need the item id, e.g. key q1 with id 7 gives the base plus
            // "questions/q1/answers/7".
            url += ("questions/" + pathKey + "/answers/" + id);
        } else {
            throw new IscBizException("同步社区集成云帖子,未知帖子类型:" + articleType);
        }
        return url;
    }

    private void createArticle(Map<String, Object> content, List<DynamicObject> articles,
                               long id, String articleType, String articleTitle, String url) {
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        DynamicObject article;
        // As with categories, an existing article is reloaded so a repeated sync updates it
        // instead of adding a duplicate.
        if (QueryServiceHelper.exists(ISC_COMMUNITY_ARTICLE, qFilter)) {
            article = BusinessDataServiceHelper.loadSingle(id, ISC_COMMUNITY_ARTICLE);
        } else {
            article = BusinessDataServiceHelper.newDynamicObject(ISC_COMMUNITY_ARTICLE);
            article.set("id", id);
        }
        article.set("number", StringUtil.trim(articleType + "-" + id, 150));
        article.set("name", StringUtil.trim(articleTitle, 150));
        article.set("article_updatetime", D.t(content.get("updatedAt")));
        article.set("url", url);
        article.set("group", getGroupId(content));
        article.set("enable", 1);
        article.set("status", "C");
        article.set("sync_time", D.t(System.currentTimeMillis()));
        articles.add(article);
    }

    /**
     * 获取帖子所属分组id（分类分组信息是一个树状结构，如果帖子属于多个分组，获取最后叶子节点）
     */
    private long getGroupId(Map<String, Object> content) {
        // Unlike parseChild, the top-level classify id is collected too. [{id:5, child:{id:10}}]
        // gives [5, 10] and returns 10. With a second classify {id:6}, the list becomes [5, 10, 6]
        // and 6 is returned, the last node added.
        List<Long> groupIds = new ArrayList<>();
        Object classifies = content.get("classifies");
        if (classifies instanceof List) {
            for (Map<String, Object> groupInfo : (List<Map<String, Object>>) classifies) {
                parseGroupId(groupInfo, groupIds);
            }
        }
        if (groupIds.isEmpty()) {
            //没有分组信息的帖子，默认同步到根节点id:8018
            return 8018L;
        }
        return groupIds.get(groupIds.size() - 1);
    }

    /**
     * A non-Map value, including a missing child, ends the recursion. Ids already collected are
     * not added again, but their children are still walked.
     */
    private void parseGroupId(Object groupInfo, List<Long> groupIds) {
        if (!(groupInfo instanceof Map)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) groupInfo;
        long id = D.l(map.get("id"));
        if (!groupIds.contains(id)) {
            groupIds.add(id);
        }
        parseGroupId(map.get("child"), groupIds);
    }

    private Map<String, Object> queryArticlesFromCommunity(int page) {
        // The base URL can be overridden with the system property isc.community.url. Each page
        // asks for 50 items under classify 8018, the same id getGroupId uses for items without a
        // group.
        String url = System.getProperty("isc.community.url", "https://community.example") + "/knowledgeapi/knowledge/hot?page=" + page + "&pageSize=50&classifyId=8018&classifyType=domain";
        Reader reader = NetUtil.httpGet(url, "UTF-8");
        return JSON.parseObject(NetUtil.readText(reader), Map.class);
    }
}
