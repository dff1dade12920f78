package com.lantelio.jintegra;

/** A key for InternalInstanciator.getObj. */
final class RequestHeaderFlags
{
}
