package com.security.videovault.urlextractor.extractors;

/**
 * Extracts one video of a bilibili video page, the same way as a YouTube watch page: the id comes
 * from the URL, the video page from the pattern values, and the title and video URL from that page.
 */
public class ClaVideoExtractorBiliBili extends ClaVideoExtractorUtube {

    public ClaVideoExtractorBiliBili(String inputUrl) {
        super(inputUrl, "www.bilibili.com", "https?://(?:(?:www|m)\\.)?bilibili\\.com/video/([0-9A-Za-z]+)",
                "https://www.bilibili.com/video/", "bilibili_");
    }
}
