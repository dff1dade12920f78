package com.lantelio.jintegra;

/** Marks a class that asks InternalInstanciator for the header constants. */
interface D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D
{
}
