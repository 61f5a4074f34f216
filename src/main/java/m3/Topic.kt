/*
 * Declares an empty class with no members or behaviour.
 */
package m3

class Topic
