/*
 * Lists three screen security levels: Full, Light and Off.
 */
package mch.careware.android.Entities.Security;

public enum AppScreenSecurityLevel {
    Full,
    Light,
    Off }
