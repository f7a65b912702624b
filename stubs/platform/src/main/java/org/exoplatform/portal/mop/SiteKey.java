// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.portal.mop;

public record SiteKey(SiteType type, String name) {
}
