/*
 * Stand-in for the Facebook SDK's Response (no sign-in service is rebuilt here): the reply that
 * comes with a request's result.
 */
package com.facebook;

public class Response {
}
