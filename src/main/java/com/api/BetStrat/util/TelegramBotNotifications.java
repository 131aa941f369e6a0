/*
 * Posts a text to a Telegram chat through the Bot API sendMessage method, reading the base
 * address, bot token and chat id from system properties on each call.
 */
package com.api.BetStrat.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramBotNotifications {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelegramBotNotifications.class);

    /**
     * Sends the message to the chat of -Dtelegram.chat.id through the bot of -Dtelegram.bot.token.
     * Errors are only printed, never rethrown.
     */
    public static void sendToTelegram(String message) {
        // telegram.api.url overrides the base address; the test sets it to its local server.
        HttpPost request = new HttpPost(System.getProperty("telegram.api.url", "https://api.telegram.org")
                + "/bot" + System.getProperty("telegram.bot.token") + "/sendMessage");
        // Chat id and text go as a UTF-8 url-encoded form body, so line breaks and non-ASCII
        // characters in the message survive.
        request.setEntity(new UrlEncodedFormEntity(List.of(
                new BasicNameValuePair("chat_id", System.getProperty("telegram.chat.id")),
                new BasicNameValuePair("text", message)), StandardCharsets.UTF_8));
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            // Any reply, an error status included, is only logged; only an IOException reaches the
            // catch.
            LOGGER.info("Response from Telegram API: " + response.getStatusLine().toString());
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }
}
