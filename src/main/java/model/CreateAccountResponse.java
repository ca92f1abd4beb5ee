package model;

/**
 * JSON answer of /sso/api/account; callers read only whether the call succeeded.
 */
public class CreateAccountResponse {
}
