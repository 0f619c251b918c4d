// Stand-in for the QQ SDK's UserInfo, not rebuilt here: only the type of an unused field.
package com.tencent.connect;

public class UserInfo {
}
