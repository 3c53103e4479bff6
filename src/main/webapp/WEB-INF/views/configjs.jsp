<%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
/* Konfiguration für die Client-Skripte (InSignViewController.configjs) */
var insignConfig = {
	sessionid: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${sessionid}</spring:escapeBody>",
	displayname: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${session.displayname}</spring:escapeBody>",
	user: {
		id: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${user.id}</spring:escapeBody>",
		fullName: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${user.fullName}</spring:escapeBody>",
		email: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${user.email}</spring:escapeBody>"
	},
	userName: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${securityInfo.userName}</spring:escapeBody>",
	externUser: ${securityInfo.externUser == true},
	useUpad: ${useUpad == true},
	roletype: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${roletype}</spring:escapeBody>",
	mtan: ${mtan == true},
	mtanRecipient: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${mtanRecipient}</spring:escapeBody>",
	customerstyles: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${customerstyles}</spring:escapeBody>",
	isOffline: ${isOffline == true},
	messages: ${empty messages ? '{}' : messages},
	guiProps: ${empty guiProps ? '{}' : guiProps},
	finishAfterLastSign: ${finishAfterLastSign == true},
	locale: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${locale}</spring:escapeBody>",
	upadCommunicationURL: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${upadCommunicationURL}</spring:escapeBody>",
	isVorgangsverwaltung: ${isVorgangsverwaltung == true},
	isExtern: ${isExtern == true},
	showImpressum: ${showImpressum == true},
	toastHideTime: ${empty toastHideTime ? 0 : toastHideTime},
	formeditingAutoSaveTime: ${empty formeditingAutoSaveTime ? 0 : formeditingAutoSaveTime},
	pdfSaveAlert: ${pdfSaveAlert == true},
	appversion: "<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${appversion}</spring:escapeBody>"
};
