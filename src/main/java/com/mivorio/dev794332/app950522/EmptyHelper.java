/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev794332.app950522;

public final class EmptyHelper
{
}
