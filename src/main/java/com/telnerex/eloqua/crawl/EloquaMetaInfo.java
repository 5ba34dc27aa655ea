/*
 * Answers metadata requests for an Eloqua data source. getInfo logs in first, which builds the
 * Request that the later calls share. It then either lists the available tables or, when the input
 * names tables, fetches each table's fields and primary key. Field types are turned into Solr
 * field type names through the CSV validator's mapping, with the default field type as the
 * fallback. Failures never leave getInfo; they come back as an error object on the response.
 */
package com.telnerex.eloqua.crawl;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.bean.GenericMetaInfo.ColumnsMetaInfo;
import com.telnerex.app.bean.GenericMetaInfo.SchemaInfo;
import com.telnerex.app.bean.GenericMetaInfo.TableInfo;
import com.telnerex.app.business.crawl.csv.CSVDataSourceValidator;
import com.telnerex.app.business.meta.BaseMetaInfo;
import com.telnerex.app.utils.LogUtil;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.eloqua.eloquaExposedClasses.FieldResponse;
import com.telnerex.eloqua.eloquaExposedClasses.Manager;
import com.telnerex.eloqua.eloquaExposedClasses.PrimaryKeyResponse;
import com.telnerex.eloqua.eloquaExposedClasses.Request;
import com.telnerex.eloqua.eloquaExposedClasses.StatusResponse;
import com.telnerex.eloqua.eloquaExposedClasses.TableResponse;
import com.telnerex.eloqua.enums.Status;
import com.telnerex.solr.datasource.SchemaConfBase;

import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class EloquaMetaInfo extends BaseMetaInfo
{
	static final Logger log = Logger.getLogger(EloquaMetaInfo.class.getName());

	/**
	 * Login details built by doLoginValidation and reused by both populate methods, with tableName
	 * overwritten for each table, so those methods must run only after a successful login.
	 */
	private Request eReq = null;

	/**
	 * Returns true or throws; it never returns false, so the caller's check passes only on a
	 * successful login. The stored password is decrypted before it is sent.
	 */
	private boolean doLoginValidation(GenericMetaInfo inputInfo) throws CvException
	{
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(inputInfo.username) || CvSolrCommonUtils.StringNullOrWhiteSpace(inputInfo.password) || CvSolrCommonUtils.StringNullOrWhiteSpace(inputInfo.companyName))
		{
			throw new CvException(331, "Insufficient request to perform login");
		}

		eReq = new Request();
		eReq.userName = inputInfo.username;
		eReq.password = CvSolrCommonUtils.CVDecrypt(inputInfo.password);
		eReq.companyName = inputInfo.companyName;

		StatusResponse statusResp = Manager.validateLogIn(eReq);
		// Any non-zero error code from the login check is reported as code 331 with the service's
		// own message.
		if(statusResp.getErrorCode() != 0)
		{
			throw new CvException(331, statusResp.getMessage());
		}

		return true;
	}

	@Override
	public GenericMetaInfo getInfo(GenericMetaInfo inputInfo)
	{
		GenericMetaInfo response = new GenericMetaInfo();
		try
		{
			if(doLoginValidation(inputInfo))
			{
				// Flat queries are rejected only after login, so bad credentials are reported
				// first.
				if(inputInfo.isFlatQuery)
				{
					throw new CvException(17, "Current operation not supported");
				}

				// A non-empty table list in the request selects the column lookup; a missing or
				// empty list falls back to listing table names.
				if(inputInfo.schemaInfo != null && inputInfo.schemaInfo.tablesInfo != null && !inputInfo.schemaInfo.tablesInfo.isEmpty())
				{
					populateColumnInfos(inputInfo.schemaInfo, response);
				}
				else
				{
					populateTableNames(response);
				}
			}
		}
		catch (CvException e)
		{
			// A CvException keeps its own error code; any other exception is reported as code 1
			// below.
			response.error = new ErrorObj(e.getErrorCode(), StackTraceUtil.getErrorMessage(e));
			log.error("Exception Info:", e);
		}
		catch (Exception e)
		{
			response.error = new ErrorObj(1, StackTraceUtil.getErrorMessage(e));
			log.error("Exception Info:", e);
		}
		return response;
	}

	private void populateColumnInfos(SchemaInfo schemaInfo, GenericMetaInfo response) throws Exception
	{
		if(response.schemaInfo == null)
		{
			response.schemaInfo = new SchemaInfo();
			response.schemaInfo.init();
		}

		TableInfo tblInfo = null;
		String defaultField           = SchemaConfBase.getDefaultFieldTypeName(null);
		// A source type missing from this map gets defaultField instead of a mapped Solr type.
		Map<String, String> typeToFieldMap  = CSVDataSourceValidator.getcustomToSolrFieldMapFromAssumedDatatype();
		for(TableInfo inputTblInfo : schemaInfo.tablesInfo)
		{
			// Blank table names are skipped and add no entry to the response.
			if(CvSolrCommonUtils.StringNullOrWhiteSpace(inputTblInfo.tableName))
				continue;

			tblInfo = new TableInfo();
			tblInfo.init();
			tblInfo.tableName = inputTblInfo.tableName;

			// The shared request now targets this table, for both the field call and the primary
			// key call below.
			eReq.tableName = inputTblInfo.tableName;

			FieldResponse fieldResp = Manager.getTableFields(eReq);
			if(fieldResp == null)
			{
				throw new CvException(292, "Empty response returned");
			}
			// A null error holder counts as success. Any other status fails the whole call, and
			// tables added earlier stay in the response next to the error.
			if(fieldResp.getErrorMsg() != null && fieldResp.getErrorMsg().getStatus() != Status.SUCCESS)
			{
				throw new CvException(292, "Failed to fetch table column information");
			}

			if(fieldResp.getFields() != null)
			{
				for(Entry<String, String> entry : fieldResp.getFields().entrySet())
				{
					ColumnsMetaInfo columnInfo = new ColumnsMetaInfo();
					columnInfo.columnName      = entry.getKey();

					String columnType = entry.getValue();
					columnInfo.dataType = typeToFieldMap.containsKey(columnType) ? typeToFieldMap.get(columnType) : defaultField;

					tblInfo.columnNames.add(columnInfo);
				}
			}

			// incremental crawl is always supported
			tblInfo.isIncremental = true;

			// get primary key - if any
			PrimaryKeyResponse pkeyResp = Manager.getPrimaryKey(eReq);

			// A missing or blank primary key is only logged; the table is still returned, without
			// a key.
			if((pkeyResp != null) && (!CvSolrCommonUtils.StringNullOrWhiteSpace(pkeyResp.getPrimaryKey())))
			{
				tblInfo.primaryKey.add(pkeyResp.getPrimaryKey()) ;
			}
			else
			{
				log.info("Get PrimaryKey call failed. Returned info : " + LogUtil.getString(pkeyResp));
			}

			response.schemaInfo.tablesInfo.add(tblInfo);
		}
	}

	private void populateTableNames(GenericMetaInfo response) throws CvException
	{
		if(response.schemaInfo == null)
		{
			response.schemaInfo = new SchemaInfo();
			response.schemaInfo.init();
		}

		TableInfo tblInfo;
		// Relies on the request that doLoginValidation stored.
		TableResponse tblResp = Manager.getTables(eReq);

		if(tblResp == null)
		{
			throw new CvException(291, "Empty response returned");
		}
		// A null status is treated as success.
		if(tblResp.getStatus() != null && tblResp.getStatus().getErrorCode() != 0)
		{
			throw new CvException(291, tblResp.getStatus().getMessage());
		}

		if(tblResp.getTables() != null)
		{
			for(String tbl : tblResp.getTables())
			{
				// These entries carry only the name and are not init()-ed as in the column path.
				tblInfo = new TableInfo();
				tblInfo.tableName = tbl;
				response.schemaInfo.tablesInfo.add(tblInfo);
			}
		}
		else
		{
			log.info("No tables returned");
		}
	}
}
