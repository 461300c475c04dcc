/*
 * Handles the favor-list upload reply by logging the raw text under the music HTTP tag; nothing is
 * stored.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.http.base.BaseResponse;

public class AddFavorlistResponse extends BaseResponse {

    @Override
    public void parse(String result) {
        AILog.d("MusicHttpAPI", result);
    }
}
