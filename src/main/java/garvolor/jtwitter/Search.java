/*
 * Declares an empty package-private class with no fields or methods.
 */
package garvolor.jtwitter;

class Search {

}
