/*
 * Looks up material cost data for a batch of request rows that must all name one cost account, and
 * returns lists of detail maps keyed by each row's joined dimension values. getMatCost turns the
 * rows into an in-memory data set and left-joins the cost types that are valid today for each
 * organisation and account. It then matches active cost-info records by cost type, material,
 * version and auxiliary property whose validity window holds the row date. With isfetchPrice set
 * it reads the standard-cost entries of those records; otherwise it fills from the effective
 * calculation result table and the purchase price table in turn. These helpers share one mutable
 * set of cost-info ids, and each source removes the ids it filled, so a later source only serves
 * ids that earlier ones left.
 */
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.MatCostInfoService;

import org.apache.commons.lang.StringUtils;

public class MatCostInfoServiceImp implements MatCostInfoService {

	private static Log logger = LogFactory.getLog(MatCostInfoServiceImp.class);
	//用于拼装key
	private static final String[] FIELDS = new String[]{"org","invorg","costaccount","material","matversion","auxpty","date"};

	/* (non-Javadoc)
	 * @see kd.macc.cad.mservice.api.MatCostInfoService#getMatCost(java.util.Set, boolean)
	 */
	@Override
	public Map<String, List<Map<String, Object>>> getMatCost(Set<Map<String, Object>> params, boolean isfetchPrice) {
		// Works in numbered steps: check for a single cost account, build the parameter data set
		// and key set, attach cost types, match cost-info records, then fill the result map from
		// one or several sources.
		Long startTime = System.currentTimeMillis();
		Map<String, List<Map<String, Object>>> result = new HashMap<>(16);//结果返回值

		logger.info("start getMatCost mservice, isfetchPrice ={}", isfetchPrice);
		//1. 获取成本账簿参数，若存在重复成本账簿，则异常
		Long costAccountId = getCostAccountParam(params);
		// Zero or several distinct cost accounts among the params both give null here, so the
		// caller receives an empty map.
		if(costAccountId == null) {//异常，将结果返回，将后续执行终止
			return result;
		}

		//参数中的成本账簿是否 多工厂核算
		boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);
		// The flag picks the organisation dimension used from here on: invorg when enabled, org
		// otherwise, both for collecting orgIds and for joining cost types.
		logger.info("成本账簿={}，启用多工厂核算={}，获取{}上设置的成本类型", costAccountId, isMulFactory ? "开":"关", isMulFactory ? "库存组织" : "核算组织");
		//2. 构造参数数据集
		RowMeta rowMeta = this.getParamRowMeta();
		List<Object[]> dataList = new ArrayList<Object[]>(16);
		Field[] fields = rowMeta.getFields();
		Object[] rowData = null;
		// resultKey holds one string per request row, its seven values in RowMeta order joined by
		// '#', e.g. org 1, invorg 2, account 3, material 4, version 5, property 6 and a date give
		// "1#2#3#4#5#6#<date>"; includeNeedData later rebuilds such strings from joined rows to
		// find which request a row answers.
		Set<String> resultKey = new HashSet<String>(16);
		Set<Long> orgIds = new HashSet<Long>(16);
		Set<Long> costAccountIds = new HashSet<Long>(16);

		for(Map<String, Object> param : params) {
			// A fresh array per param is needed because dataList keeps a reference to each array;
			// reusing one would leave every row equal to the last.
			rowData = new Object[fields.length];
			for(int i=0;i < fields.length;i++) {
				// Values are read by field name, so a param lacking a key leaves null in that
				// column.
				rowData[i] = param.get(fields[i].getName());
			}
			resultKey.add(StringUtils.join(rowData, "#"));
			dataList.add(rowData);
			// Every param must carry the chosen org key and costaccount, otherwise toString throws
			// a NullPointerException; non-numeric values make parseLong throw.
			orgIds.add(Long.parseLong(param.get(isMulFactory ? "invorg" : "org").toString()));
			costAccountIds.add(Long.parseLong(param.get("costaccount").toString()));
		}

		logger.info("输入参数resultKey = {}", StringUtils.join(resultKey, "||"));
		// Returns null, not the empty result map, when no parameter rows were collected.
		if(dataList.size() == 0) {
			return null;
		}

		//DataSet算法，准备查询物料信息录入表的物料版本、辅助属性数据
		DataSet paramDataSet = Algo.create("macc.cad.MatCostInfoServiceImp")
				.createDataSet(dataList.iterator(), rowMeta);
		//3. 获取成本类型，：核算组织、成本账簿上查找 该核算组织上 启用多工厂  其下所有成本类型
		//1、成本类型，为空也取出来 2、取值的逻辑与成本账簿保持一致
		//成本类型不生效，则物料信息录入数据亦无法取得
		DataSet costType = this.getCostType(orgIds, costAccountIds, isMulFactory);

		//对参数组织也进行分组 设置成本类型
		if(isMulFactory) {
			// The left join keeps request rows without a configured cost type; their costtype is
			// null and they drop out later when no cost-info record matches. A row whose org and
			// account map to several cost types is repeated once per cost type.
			paramDataSet = paramDataSet.leftJoin(costType).on("invorg","invorg").on("costaccount","costaccount")
					.select(new String[] {"org","invorg","costaccount","material","matversion","auxpty","date"}, new String[] {"costtype"}).finish();
		}else {
			paramDataSet = paramDataSet.leftJoin(costType).on("org","org").on("costaccount","costaccount")
					.select(new String[] {"org","invorg","costaccount","material","matversion","auxpty","date"}, new String[] {"costtype"}).finish();
		}
		//4. 获取物料信息录入记录 其设置好了 版本、辅助属性 场合只要比较 生效日期 失效日期
		//物料信息录入 查询维度 ：成本类型、物料、版本、属性
		DataSet matDataSet = paramDataSet.copy().select(new String[] {"costtype","material"});
		//收集成本类型、物料的ID（去重），用于过滤物料信息录入数据
		Set<Long> costTypeIds = new HashSet<>(16);
		Set<Long> materialIds = new HashSet<>(16);
		Row row;
		Iterator<Row> it = matDataSet.iterator();
		while(it.hasNext()) {
			row = it.next();
			costTypeIds.add(row.getLong("costtype"));
			materialIds.add(row.getLong("material"));
		}
		//关联物料成本信息录入：物料更详细的信息，辅助属性、版本、生效日期、失效日期
		DataSet matCostDataSet = this.getMatCostInfo(costTypeIds, materialIds);
		//将所有的数据合并
		DataSet allData = paramDataSet.copy().leftJoin(matCostDataSet).on("costtype","costtype").on("material","material")
				.on("matversion","matversion").on("auxpty","auxpty")
				.select(new String[] {"org","invorg","costaccount","costtype","date"}, new String[] {"id","material","matversion","auxpty","effectdate","expdate"}).finish();
		//过滤生效时间、失效时间及当前日期 在 生效日期、失效日期 范围内
		//过滤掉未匹配到物料信息录入的数据
		allData = allData.where("material is not null and date >= effectdate and date < expdate");
		//获取 物料信息录入中 的 id
		Set<Long> matCostIds = this.getMatCostIds(resultKey, allData.copy());
		//5. 取版本、辅助属性 后 取消分核算组织、成本账簿、成本类型 需要 重新进行分组
		//5.1 若isfetchPrice为true 则取出各类物料信息录入的成本信息 标准成本
		//5.1.1 关联录入中明细表获取 成本要素、子要素
		//5.1.2 循环数据整理格式
		//5.2 若isfetchPrice为false 则依次取生效卷算结果表、外购价目表，已取到的matCostId从集合中剔除，剩余的再按成本类型、物料等维度重新匹配
		if(isfetchPrice) {
			logger.info("取物料成本信息:{},matCostIds：{}:", matCostIds.size(),getSetStr(matCostIds));
			this.matCostData(resultKey, matCostIds, allData.copy(), result);
		}else {
			logger.info("取数前:{},matCostIds：{}:", matCostIds.size(),getSetStr(matCostIds));
			// Call order sets priority: effective results claim ids first, purchase prices only
			// see what is left, and the dimension-based New variants run only if some ids are
			// still unfilled.
			this.effectData(resultKey, matCostIds, allData.copy(), result);
			this.purPriceData(resultKey, matCostIds, allData.copy(), result);
			if(matCostIds.size() > 0) {
				logger.info("取生效卷算结果表:{},matCostIds：{}:", matCostIds.size(),getSetStr(matCostIds));
				this.effectDataNew(resultKey, matCostIds, allData.copy(), result, costTypeIds, materialIds,paramDataSet.copy());
				logger.info("取外购价目表:{}, matCostIds：{}:", matCostIds.size(),getSetStr(matCostIds));
				this.purPriceDataNew(resultKey, matCostIds, allData.copy(), result, costTypeIds, materialIds,paramDataSet.copy());
			}
		}
		// paramDataSet and allData are closed only after every copy taken from them has been used.
		DataSetUtils.colse(paramDataSet,allData);
		logger.info("getMatCost返回结果：{}条，耗时{} ms",result.size(),System.currentTimeMillis() - startTime);
		return result;
	}
	
	/**
	 * Fills price entries from the purchase price table for cost-info ids still in the set, linked
	 * directly by matcostid. Result keys append the cost type to the request key, so the same
	 * request under two cost types gets two separate lists.
	 */
	private void purPriceData(Set<String> resultKey, Set<Long> matCostIds, DataSet purData,Map<String, List<Map<String, Object>>> result) {
		if(CadEmptyUtils.isEmpty(matCostIds)) {
			return ;
		}
		String selectFields = "id,matcostid,entryentity.element element,entryentity.subelement subelement,"
				+ "entryentity.price price,entryentity.rate rate";
		QFilter[] filters = new QFilter[] {new QFilter("matcostid","in",matCostIds)};
		String algoKey = "kd.macc.cad.mservice.MatCostInfoServiceImp.purPriceData";
		// Only ids still pending are queried, so ids already removed by effectData are not priced
		// again.
		DataSet purPrices = QueryServiceHelper.queryDataSet(algoKey, "cad_purprices", selectFields, filters, null);
		
		// This left join keeps cost-info rows with no price entry; such rows are skipped below.
		purPrices = purData.leftJoin(purPrices).on("id","matcostid")
				.select(new String[] {"org","invorg","costaccount","costtype","material","matversion","auxpty","date"}, 
						new String[] {"id","matcostid","element","subelement","price","rate"}).finish();
		Row row;
		
		Iterator<Row> it = purPrices.iterator();
		Map<String, Object> detailInfo = null;
		while(it.hasNext()) {
			Long matCostId;
			row = it.next();
			// A null matcostid means the left join found no price entry for this cost-info row.
			if(row.getLong("matcostid") == null) {
				continue;
			}
			// For cost type 7 the key becomes e.g. "1#2#3#4#5#6#<date>#7".
			String key = this.includeNeedData(resultKey, row) + "#" + row.getString("costtype");
			// Appending to an existing list lets several entries, and several sources, accumulate
			// under one key.
			List<Map<String, Object>> val = result.get(key);
			if(val == null) {
				val = new ArrayList<Map<String, Object>>(10);//一般情况下 一个账簿、工厂 核算组织 物料、版本、辅助属性 的物料成本信息录入不会很多
			}
			detailInfo = new HashMap<String, Object>(5);
			detailInfo.put("id", row.getLong("id"));
			detailInfo.put("element", row.getLong("element"));
			detailInfo.put("subelement", row.getLong("subelement"));
			detailInfo.put("price", row.getBigDecimal("price"));
			// stdprice is filled with the same price value, giving these maps a stdprice field
			// like the effective-result maps.
			detailInfo.put("stdprice", row.getBigDecimal("price"));
			detailInfo.put("rate", row.getBigDecimal("rate"));
			detailInfo.put("matcostid", row.getLong("matcostid"));
			val.add(detailInfo);
			result.put(key, val);
			// 若 有取出外购价目表在 从子表数据中剔除
			matCostId = row.getLong("matcostid");
			if(!CadEmptyUtils.isEmpty(matCostIds)) {
				matCostIds.remove(matCostId);
			}
		}
	}
	
	//取外购价目表  尽量少操作循环 设法用连接或其他方式处理
	private void purPriceDataNew(Set<String> resultKey, Set<Long> matCostIds, DataSet purData,Map<String, List<Map<String, Object>>> result,Set<Long> costTypeIds, Set<Long> materialIds,DataSet paramDataSet) {
		// Fallback for ids still unfilled: instead of matcostid, price records are matched on cost
		// type, material, version and auxiliary property and must be valid on the request date.
		// The query is bounded by all collected cost types and materials, then narrowed by the
		// join.
		if(CadEmptyUtils.isEmpty(matCostIds)) {
			return ;
		}
		String selectFields = "id,matcostid,entryentity.element element,entryentity.subelement subelement,"
				+ "entryentity.price price,entryentity.rate rate,costtype,material,matversion,auxpty,effectdate,expdate";
		
		QFilter[] filters = new QFilter[] {
				new QFilter("costtype","in",costTypeIds),
				new QFilter("material","in",materialIds)
				};
		String algoKey = "kd.macc.cad.mservice.MatCostInfoServiceImp.purPriceData";
		DataSet purPrices = QueryServiceHelper.queryDataSet(algoKey, "cad_purprices", selectFields, filters, null);
		
		//获取外购价目表的结果表
		purData = purData.filter(String.format("id in (%s)", getSetStr(matCostIds)));
		// The left-hand cost-info id is renamed matcostid so that the id in the output is the
		// price record's own id.
		purPrices = purData.leftJoin(purPrices).on("costtype","costtype").on("material","material")
				.on("matversion","matversion").on("auxpty","auxpty")
		.select(new String[] {"org","invorg","costaccount","costtype","date","id matcostid"}, 
				new String[] {"material","matversion","auxpty","effectdate","expdate","id","element","subelement","price","rate"}).finish();
		//过滤生效时间、失效时间及当前日期 在 生效日期、失效日期 范围内
		//过滤掉未匹配到物料信息录入的数据
		purPrices = purPrices.where("material is not null and date >= effectdate and date < expdate");
		
		Iterator<Row> it = purPrices.iterator();
		Map<String, Object> detailInfo = null;
		while(it.hasNext()) {
			Row row = it.next();
			String key = this.includeNeedData(resultKey, row) + "#" + row.getString("costtype");
			List<Map<String, Object>> val = result.get(key);
			if(val == null) {
				val = new ArrayList<Map<String, Object>>(10);//一般情况下 一个账簿、工厂 核算组织 物料、版本、辅助属性 的物料成本信息录入不会很多
			}
			detailInfo = new HashMap<String, Object>(5);
			detailInfo.put("id", row.getLong("id"));
			detailInfo.put("element", row.getLong("element"));
			detailInfo.put("subelement", row.getLong("subelement"));
			detailInfo.put("price", row.getBigDecimal("price"));
			detailInfo.put("stdprice", row.getBigDecimal("price"));
			detailInfo.put("rate", row.getBigDecimal("rate"));
			val.add(detailInfo);
			result.put(key, val);
			// 若 有取出外购价目表在 从子表数据中剔除
			Long matCostId = row.getLong("matcostid");
			if(!CadEmptyUtils.isEmpty(matCostIds)) {
				matCostIds.remove(matCostId);
			}
		}
	}
	
	/**
	 * Reads effective calculation result entries linked to each pending cost-info id by matcostid
	 * and adds them under the request key plus cost type.
	 */
	private void effectData(Set<String> resultKey, Set<Long> matCostIds, DataSet effData,Map<String, List<Map<String, Object>>> result) {
		String selectFields = "id,matcostid,entryentity.resource resource,entryentity.element element,entryentity.subelement subelement,"
				+ "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice,entryentity.submaterial submaterial,"
				+ "entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty,entryentity.activity activity,"
				+ "entryentity.datatype datatype,entryentity.calcbasis calcbasis";
		QFilter[] filters = new QFilter[] {new QFilter("matcostid","in",matCostIds)};
		String algoKey = "kd.macc.cad.mservice.MatCostInfoServiceImp.effectData";
		// Filtering by matcostid ties every result row to one of the cost-info records matched
		// earlier.
		DataSet effectiveResult = QueryServiceHelper.queryDataSet(algoKey, "cad_calceffectiveresult", selectFields, filters, null);
		
		effectiveResult = effData.leftJoin(effectiveResult).on("id","matcostid")
				.select(new String[] {"org","invorg","costaccount","costtype","material","matversion","auxpty","date"}, 
						new String[] {"id","matcostid","resource","element","subelement","qty","price","stdprice","submaterial",
								"submatvers","subauxproperty","activity","datatype","calcbasis"}).finish();
		Iterator<Row> it = effectiveResult.iterator();
		String key;
		Row row;
		Map<String, Object> detailInfo = null;
		while(it.hasNext()) {
			Long matCostId;
			row = it.next();

			key = this.includeNeedData(resultKey, row) + "#" + row.getString("costtype");
			List<Map<String, Object>> val = result.get(key);
			if(val == null) {
				val = new ArrayList<Map<String, Object>>(10);//生效卷明细表数据可能较多
			}

			// A null or empty id marks a cost-info row for which the left join found no effective
			// result entry.
			if(CadEmptyUtils.isEmpty(row.getLong("id"))) {
				continue;
			}
			
			detailInfo = new HashMap<String, Object>(12);
			detailInfo.put("id", row.getLong("id"));
			detailInfo.put("resource", row.getLong("resource"));
			detailInfo.put("element", row.getLong("element"));
			detailInfo.put("subelement", row.getLong("subelement"));
			detailInfo.put("qty", row.getBigDecimal("qty"));
			detailInfo.put("price", row.getBigDecimal("price"));
			detailInfo.put("stdprice", row.getBigDecimal("stdprice"));
			detailInfo.put("submaterial", row.getLong("submaterial"));
			detailInfo.put("submatvers", row.getLong("submatvers"));
			detailInfo.put("subauxproperty", row.getLong("subauxproperty"));
			detailInfo.put("activity", row.getLong("activity"));
			detailInfo.put("datatype", row.getString("datatype"));
			detailInfo.put("calcbasis", row.getString("calcbasis"));
			detailInfo.put("matcostid", row.getLong("matcostid"));
			val.add(detailInfo);
			result.put(key, val);
			// 若 有取出生效卷算结果表在 从子表数据中剔除
			matCostId = row.getLong("matcostid");
			// Removing the id keeps purPriceData, called next, from adding price entries for the
			// same cost-info record.
			if(!CadEmptyUtils.isEmpty(matCostIds)) {
				matCostIds.remove(matCostId);
			}
		}
	}
	
	/**
	 * Builds a comma list such as "5,9,12" for the ids 5, 9 and 12, in the set's iteration order.
	 * An empty or null set yields "-1", so an "id in (...)" expression never gets an empty list.
	 */
	private String getSetStr(Set<Long> ids) {
		if(ids == null || ids.size() == 0)
			return "-1";
		StringBuilder sb = new StringBuilder();
		for(Long id : ids) {
			sb.append(id).append(",");
		}
		return sb.toString().substring(0,sb.length()-1);
	}
	
	/**
	 * Dimension-based fallback for ids no source has filled yet: it queries main-data, non-leaf
	 * result rows with datatype 2 or 3 for the collected cost types and materials, matches them by
	 * cost type, material, version and auxiliary property, and keeps only those valid on the
	 * request date.
	 */
	private void effectDataNew(Set<String> resultKey, Set<Long> matCostIds, DataSet effData,Map<String, List<Map<String, Object>>> result,Set<Long> costTypeIds, Set<Long> materialIds,DataSet paramDataSet) {
		// matvers and auxproperty are aliased to matversion and auxpty so the join below can use
		// the same column names on both sides.
		String selectFields = "id,matcostid,entryentity.resource resource,"
				+ "costtype,material,matvers matversion,auxproperty auxpty,effectdate,expdate,"
				+ "entryentity.element element,entryentity.subelement subelement,"
				+ "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice,entryentity.submaterial submaterial,"
				+ "entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty,entryentity.activity activity,"
				+ "entryentity.datatype datatype,entryentity.calcbasis calcbasis";
		QFilter[] filters = new QFilter[] {new QFilter("costtype","in",costTypeIds),
				new QFilter("material","in",materialIds),
				new QFilter("ismaindata","=",1),new QFilter("isleaf","=","0"),
				new QFilter("entryentity.datatype","in",Arrays.asList(new String[] {"2","3"}))};
		String algoKey = "kd.macc.cad.mservice.MatCostInfoServiceImp.effectData";
		//先根据成本类型、物料、主数据、非叶子及数据类型过滤结果
		DataSet effectiveResult = QueryServiceHelper.queryDataSet(algoKey, "cad_calceffectiveresult", selectFields, filters, null);
		
		effData = effData.filter(String.format("id in (%s)", getSetStr(matCostIds)));
		// As in purPriceDataNew, the cost-info id becomes matcostid and id is the result record's
		// own id.
		effectiveResult = effData.leftJoin(effectiveResult).on("costtype","costtype").on("material","material")
				.on("matversion","matversion").on("auxpty","auxpty")
				.select(new String[] {"org","invorg","costaccount","costtype","date","id matcostid"}, 
						new String[] {"material","matversion","auxpty","effectdate","expdate","id","resource","element","subelement","qty",
								"price","stdprice","submaterial","submatvers","subauxproperty","activity","datatype","calcbasis"}).finish();
		//过滤生效时间、失效时间及当前日期 在 生效日期、失效日期 范围内
		//过滤掉未匹配到物料信息录入的数据
		effectiveResult = effectiveResult.where("material is not null and date >= effectdate and date < expdate");
		Iterator<Row> it = effectiveResult.iterator();
		String key;
		Row row;
		Map<String, Object> detailInfo = null;
		while(it.hasNext()) {
			row = it.next();

			key = this.includeNeedData(resultKey, row) + "#" + row.getString("costtype");
			List<Map<String, Object>> val = result.get(key);
			if(val == null) {
				val = new ArrayList<Map<String, Object>>(10);//生效卷明细表数据可能较多
			}

			detailInfo = new HashMap<String, Object>(12);
			detailInfo.put("id", row.getLong("id"));
			detailInfo.put("resource", row.getLong("resource"));
			detailInfo.put("element", row.getLong("element"));
			detailInfo.put("subelement", row.getLong("subelement"));
			detailInfo.put("qty", row.getBigDecimal("qty"));
			detailInfo.put("price", row.getBigDecimal("price"));
			detailInfo.put("stdprice", row.getBigDecimal("stdprice"));
			detailInfo.put("submaterial", row.getLong("submaterial"));
			detailInfo.put("submatvers", row.getLong("submatvers"));
			detailInfo.put("subauxproperty", row.getLong("subauxproperty"));
			detailInfo.put("activity", row.getLong("activity"));
			detailInfo.put("datatype", row.getString("datatype"));
			detailInfo.put("calcbasis", row.getString("calcbasis"));
			val.add(detailInfo);
			result.put(key, val);
			// 若 有取出生效卷算结果表在 从子表数据中剔除
			Long matCostId = row.getLong("matcostid");
			if(!CadEmptyUtils.isEmpty(matCostIds)) {
				matCostIds.remove(matCostId);
			}
		}
	}
	
	/**
	 * Price-mode path: reads the standard cost and step amount entries of each matched cost-info
	 * record and groups them by the plain request key, without the cost-type suffix used by the
	 * other fill methods.
	 */
	private void matCostData(Set<String> resultKey, Set<Long> matCostIds, DataSet matData,Map<String, List<Map<String, Object>>> result) {
		//1. 根据子表实体过滤 数据量较少
		String algoKey = this.getClass().getName()+".matCostData";
		String selectFields = "id,entryentity.element.id element,entryentity.subelement.id subelement,"
				+ "entryentity.standardcost standardcost,entryentity.stepamt stepamt";
		QFilter[] filters = new QFilter[] {new QFilter("id","in",matCostIds)};
		DataSet matCostInfo = QueryServiceHelper.queryDataSet(algoKey, "cad_matcostinfo", selectFields, filters, null);
		// The join is on the record id, and the selected columns omit costtype, which is why the
		// key here has no suffix.
		matCostInfo = matData.leftJoin(matCostInfo).on("id","id")
							.select(new String[] {"org","invorg","costaccount","material","matversion","auxpty","date"}, 
									new String[] {"element","subelement","standardcost","stepamt"}).finish();
		
		Row row;
		String key;
		Iterator<Row> it = matCostInfo.iterator();
		List<Map<String, Object>> value;
		Map<String, Object> val;
		while(it.hasNext()) {
			row = it.next();
			key = this.includeNeedData(resultKey, row);
			value = result.get(key);
			if(value == null) {
				value = new ArrayList<Map<String, Object>>(1);//物料信息录入数据可能较多 较大时重新设置默认值
			}
			val = new HashMap<String, Object>(4);
			val.put("element", row.getLong("element"));
			val.put("subelement", row.getLong("subelement"));
			val.put("standardcost", row.getBigDecimal("standardcost"));
			val.put("stepamt", row.getBigDecimal("stepamt"));
			value.add(val);
			result.put(key, value);
		}
	}

	/**
	 * 获取关联的数据中需要的数据ID
	 * @param resultKey
	 * @param allData
	 * @return
	 */
	private Set<Long> getMatCostIds(Set<String> resultKey, DataSet allData) {
		// Keeps the id of each joined row whose rebuilt key is one of the request keys, and closes
		// the data set it was given, so callers must pass a copy.
		Set<Long> matCostIds = new HashSet<Long>(16);
		//过滤掉不在输入参数中的数据
		Row row;
		String key;
		Iterator<Row> it = allData.iterator();
		while(it.hasNext()) {
			row = it.next();
			key = this.includeNeedData(resultKey, row);
			
			if(key == null) {
				continue;
			}
			matCostIds.add(row.getLong("id"));
		}
		DataSetUtils.colse(allData);
		
		return matCostIds;
	}

	/**
	 * 判断对应的字段是否在对应的集合中
	 * @param resultKey 所有字段都需要匹配 才返回需要的数据
	 * @param row 行数据
	 * @return
	 */
	private String includeNeedData(Set<String> resultKey, Row row) {
		// Concatenates the seven FIELDS values with '#' in the same order as getParamRowMeta,
		// which lets the string equal a key built in getMatCost; returns null when the row matches
		// no request.
		StringBuilder sb = new StringBuilder();
		String field;
		for(String f : FIELDS) {
			field = f;
			sb.append("#");
			sb.append(row.getString(field));
		}
		// substring(1) drops the leading '#' added before the first field.
		String key = sb.substring(1);
		
		if(resultKey.contains(key)) {
			return key;
		}
		
		return null;
	}
	
	/**
	 * 物料成本信息录入基本资料信息
	 * @param costTypeIds
	 * @param materialIds
	 * @return
	 */
	private DataSet getMatCostInfo(Set<Long> costTypeIds, Set<Long> materialIds){
		// Fetches cost-info headers for the collected cost types and materials, limited to status
		// C and enabled records; versions, properties and dates are matched later by the caller.
		String algoKey = this.getClass().getName()+".getMatCostInfo";
		String selectFields = "id,costtype.id costtype,material.id material,matversion.id matversion,auxpty.id auxpty,effectdate,expdate";

		QFilter[] filters = new QFilter[] {new QFilter("costtype","in",costTypeIds),
				new QFilter("material","in",materialIds),
				new QFilter("status","=","C"),
				new QFilter("enable","=",Boolean.TRUE)};
		DataSet matCostInfo = QueryServiceHelper.queryDataSet(algoKey, "cad_matcostinfo", selectFields, filters, null);
		return matCostInfo;
	}
	
	/**
	 * 获取成本类型信息
	 * 1、成本类型，为空也取出来 2、取值的逻辑与成本账簿保持一致
	 * @param orgIds
	 * @param costAccountIds
	 * @return
	 */
	private DataSet getCostType(Set<Long> orgIds, Set<Long> costAccountIds,boolean isMulFactory) {
		// Returns the cost types assigned to the given organisations and accounts with bizstatus 1
		// and a validity window containing the current server time; the organisation column is
		// named invorg or org to match the join in getMatCost.
		String algoKey = this.getClass().getName()+".getCostType";
		String selectFields = null;
		Date date = TimeServiceHelper.now();
		List<QFilter> filters = new ArrayList<>(16);
		filters.add(new QFilter("costaccount","in",costAccountIds));
		filters.add(new QFilter("bizstatus","=","1"));
		// Validity here is checked against the current time, not against each request's date.
		filters.add(new QFilter("effectdate","<=",date));
		filters.add(new QFilter("invaliddate",">=",date));

		if(isMulFactory) {
			selectFields = "storageorgunit invorg,costaccount,costtype";
			filters.add(new QFilter("storageorgunit","in",orgIds));
		}else {
			selectFields = "calorg org,costaccount,costtype";
			filters.add(new QFilter("calorg","in",orgIds));
		}
		DataSet costTypeDataSet = QueryServiceHelper.queryDataSet(algoKey, "cal_bd_costtypeorg", selectFields, filters.toArray(new QFilter[] {}), null);

		return costTypeDataSet;
	}

	/**
	 * 获取成本账簿参数，若存在重复成本账簿，则异常，一单服务接口请求之应该保证成本账簿的唯一
	 * @param params
	 * @return 唯一的成本账簿ID，否则返回null
	 */
	private Long getCostAccountParam(Set<Map<String, Object>> params) {
		// Every param must contain costaccount, otherwise toString throws a NullPointerException;
		// duplicates collapse in the set, so several rows with account 3 still count as one.
		Set<Long> costAccountIds = new HashSet<Long>(16);
		for(Map<String, Object> param : params) {
			costAccountIds.add(Long.valueOf(String.valueOf(param.get("costaccount").toString())));
		}
		// An empty params set and a set with two or more distinct accounts both fall through to
		// null.
		if(costAccountIds.size() == 1) {
			Iterator<Long> it = costAccountIds.iterator();
			return it.next();
		}

		return null;
	}

	/**
	 * 获取根据参数进行构建的 RowMeta
	 * @return
	 */
	private RowMeta getParamRowMeta() {
		// The field order fixes both the array layout filled in getMatCost and the key order, and
		// it must stay aligned with FIELDS.
		Field[] fields = new Field[]{
			new Field("org", DataType.LongType),
			new Field("invorg", DataType.LongType),
			new Field("costaccount", DataType.LongType),
			new Field("material", DataType.LongType),
			new Field("matversion", DataType.LongType),
			new Field("auxpty", DataType.LongType),
			new Field("date", DataType.DateType)
		};
		return new RowMeta(fields);
	}
}
