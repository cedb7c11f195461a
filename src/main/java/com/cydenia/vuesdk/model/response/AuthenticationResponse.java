/*
 * Authentication reply data: status code and description, access and refresh tokens with their
 * type, TURN and STUN server credentials, and a verified flag.
 */
package com.cydenia.vuesdk.model.response;

public class AuthenticationResponse extends VueBaseResponse {
    public Data data;
    public static class Data {
        public String description;
        public int code;

        public String access_token;
        public String refresh_token;
        public String token_type;

        public String turn_server;
        public String turn_user;
        public String turn_pass;
        public String stun_server;

        public boolean verified;
    }
}
