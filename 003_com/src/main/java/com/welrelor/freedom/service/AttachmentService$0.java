/*
 * An empty package-private class with no fields, methods or behavior.
 */
package com.welrelor.freedom.service;

class AttachmentService$0 {}
