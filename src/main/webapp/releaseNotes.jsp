<%= new com.fe.client.SVNClientJSPMgmt(response, request).lastSystemReleaseNotes() %>
