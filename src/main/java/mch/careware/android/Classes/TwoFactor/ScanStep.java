/*
 * Two ordered steps with no explicit codes; their ordinals are 0 and 1.
 */
package mch.careware.android.Classes.TwoFactor;

public enum ScanStep
{
    Step1,
    Step2
}
