/*
 * Seven states in order: None, then Step1 through Step6.
 */
package com.brivetia.skanapp;

public enum ShowSimplestState
{
    None,
    Step1,
    Step2,
    Step3,
    Step4,
    Step5,
    Step6
}
