// Stand-in for the GeTui push SDK's notification message (com.igexin.sdk.message): the app reads
// nothing from it.
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
