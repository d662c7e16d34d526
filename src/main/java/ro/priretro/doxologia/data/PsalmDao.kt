/*
 * Declares PsalmDao as an interface with no members of its own.
 */
package ro.priretro.doxologia.data

interface PsalmDao
