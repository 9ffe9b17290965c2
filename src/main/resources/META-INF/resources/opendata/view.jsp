<%@ include file="/opendata/init.jsp" %>

<%
List<DDMStructure> structures = ListUtil.copy(DDMStructureLocalServiceUtil.getStructures(new long[] {scopeGroupId, themeDisplay.getCompanyGroupId()}, PortalUtil.getClassNameId(JournalArticle.class)));

structures = ListUtil.sort(structures, new DDMStructureOrderByName(locale));
%>

<liferay-portlet:resourceURL id="captchaURL" var="captchaURL" />

<liferay-portlet:resourceURL id="checkCaptchaUrl" var="checkCaptchaURL" />

<div class="opendata" id="<portlet:namespace />opendata">
	<table class="table">

		<%
		for (DDMStructure structure : structures) {
		%>

			<tr>
				<td><%= HtmlUtil.escape(showStructureDescription ? structure.getDescription(locale) : structure.getName(locale)) %></td>
				<td>

					<%
					for (ExportType exportType : ExportType.values()) {
					%>

						<a class="btn btn-default" href="javascript:;" onClick="<portlet:namespace />export(<%= structure.getStructureId() %>, '<%= exportType %>');"><%= exportType %></a>

					<%
					}
					%>

				</td>
			</tr>

		<%
		}
		%>

	</table>

	<div class="alert alert-danger hide" id="<portlet:namespace />captchaError">
		<liferay-ui:message key="the-text-does-not-match-the-image" />
	</div>

	<liferay-ui:captcha url="<%= captchaURL %>" />
</div>

<aui:script use="aui-io-request">
	window.<portlet:namespace />export = function(structureId, type) {
		A.io.request(
			'<%= checkCaptchaURL %>',
			{
				data: Liferay.Util.ns(
					'<portlet:namespace />',
					{
						captchaText: A.one('#<portlet:namespace />captchaText').val(),
						groupId: '<%= scopeGroupId %>',
						robots: 'nofollow',
						structureId: structureId,
						type: type
					}
				),
				on: {
					success: function() {
						var answer = this.get('responseData');

						if (answer == '0') {
							A.one('#<portlet:namespace />captchaError').removeClass('hide');

							var image = A.one('#<portlet:namespace />opendata img');

							image.attr('src', '<%= captchaURL %>&t=' + new Date().getTime());
						}
						else {
							window.location.href = answer;
						}
					}
				}
			}
		);
	};
</aui:script>
