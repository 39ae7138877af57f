/*
 * Stand-in for the Umeng update SDK's UpdateResponse, written for this project (the SDK is not
 * served by any registry). The stand-in never finds an update, so this holds nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
