package com.lantelio.jintegra;

/** Marks a PDU class that asks InternalInstanciator for the header constants. */
interface PduMarker
{
}
