// Stand-in for the Umeng update SDK's UpdateResponse: details of an available update. No update
// is ever available, so none is made.
package com.umeng.update;

public class UpdateResponse {
}
