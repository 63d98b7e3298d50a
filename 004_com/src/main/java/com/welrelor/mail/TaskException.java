package com.welrelor.mail;

/**
 * A work item of a mail worker that failed; MailSendTask declares it for the download it runs.
 */
public class TaskException extends Exception {
}
